// Stand-in for the server's API, which can't be had here: only what LagPlugin and the stand-in server call.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

// The class a plug-in's main class extends; the server makes it with its no-argument constructor.
public abstract class JavaPlugin {
	private Server server;
	private Logger logger;

	// Called by the server when it loads the plug-in, before onEnable.
	public final void init(Server server, Logger logger) {
		this.server = server;
		this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}

	public Server getServer() {
		return server;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	// false makes the server send the command's usage
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
