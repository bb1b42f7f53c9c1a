// Stand-in for the server's API, which can't be had here: only what LagPlugin and the stand-in server call.
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	// the name plugin.yml declares
	public String getName() {
		return name;
	}
}
