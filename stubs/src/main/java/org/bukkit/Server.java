// Stand-in for the server's API, which can't be had here: only what LagPlugin and the stand-in server call.
package org.bukkit;

import java.util.Set;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	Set<OfflinePlayer> getOperators();

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();
}
