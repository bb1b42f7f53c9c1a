// Stand-in for the server's API, which can't be had here: only what LagPlugin and the stand-in server call.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
	// Runs the task on the server thread, as soon as that thread is free.
	void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task);
}
