package com.lanbelix.lag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.Timer;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class LagCheck {

	// kept so that the plug-in can stop it when it is disabled
	Timer timer;

	public LagCheck(JavaPlugin plugin) {
		final JavaPlugin pl = plugin;
		Thread thread = new Thread(new Runnable() {

			public void run() {
				// Warns online operators when used heap exceeds 85% of the allocated heap
				Timer timer = new Timer(0,
						new ActionListener() {

							public void actionPerformed(ActionEvent e) {
								float mem = Runtime.getRuntime().totalMemory()
										- Runtime.getRuntime().freeMemory();
								// Percent of allocated heap, not max heap: 900 MB used of 1000 MB
								// gives 90.
								mem = mem / Runtime.getRuntime().totalMemory();
								mem = mem * 100;
								if (mem > 85) {
									final float used = mem;
									// The operators and players belong to the server thread, so
									// the warning is sent from there.
									pl.getServer().getScheduler().scheduleSyncDelayedTask(pl, new Runnable() {

										public void run() {
											Set<OfflinePlayer> ops = pl.getServer().getOperators();
											for (OfflinePlayer p : ops) {
												if (p.isOnline())
													p.getPlayer()
															.sendMessage(
																	"SERVER LOW ON RESOURCES! USED: "
																			+ used + "%");
											}
										}
									});
								}
							}
						});
				// Initial delay stays 0, so the first check runs at once, then repeats every 10 ms
				// on the Swing event thread.
				timer.setDelay(10);
				timer.start();
				LagCheck.this.timer = timer;

			}
		});
		thread.start();
	}

}
