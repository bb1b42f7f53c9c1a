// Stand-in for the plug-in statistics client, which reports usage figures to a statistics site that
// can't be reached from here: it sends nothing.
package com.lanbelix.lag;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
	private final JavaPlugin plugin;

	// The real client fails with IOException when it can't keep its settings.
	public Metrics(JavaPlugin plugin) throws IOException {
		this.plugin = plugin;
	}

	public void start() {
		plugin.getLogger().info("Metrics stand-in: no statistics are sent");
	}
}
