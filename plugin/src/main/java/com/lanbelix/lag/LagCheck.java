package com.lanbelix.lag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.Timer;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Checks memory at once and then every second. While used memory is above 85% of totalMemory, it
 * warns every online operator, repeating the warning each second.
 */
public class LagCheck 
{
	// kept so that the plug-in can stop it when it is disabled
	Timer timer;

	public LagCheck(JavaPlugin pl)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Timer t = new Timer(0,new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent e)
					{
						float mem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
						mem/=Runtime.getRuntime().totalMemory();
						mem*=100;
						if(mem>85)
						{
							final float used = mem;
							// The operators and players belong to the server thread, so the warning
							// is sent from there.
							pl.getServer().getScheduler().scheduleSyncDelayedTask(pl, new Runnable()
							{
								@Override
								public void run()
								{
									Set<OfflinePlayer> ops = pl.getServer().getOperators();
									for(OfflinePlayer p : ops)
									{
										if(p.isOnline())
										{
											p.getPlayer().sendMessage("SERVER LOW ON RESOURCES! USED: "+used+"%");
										}
									}
								}
							});
						}
					}
				});
				t.setDelay(1000);
				t.start();
				timer = t;
			}
		});
		t.start();
	}
}
