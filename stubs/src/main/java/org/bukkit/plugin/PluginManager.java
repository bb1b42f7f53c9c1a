// Stand-in for the server's API, which can't be had here: only what LagPlugin and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
	// Calls the listener's @EventHandler methods for the events they take.
	void registerEvents(Listener listener, JavaPlugin plugin);
}
