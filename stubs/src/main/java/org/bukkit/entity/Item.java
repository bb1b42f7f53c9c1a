// Stand-in for the server's API, which can't be had here: only what LagPlugin and the stand-in server call.
package org.bukkit.entity;

public interface Item {
	// age in ticks, 20 a second
	int getTicksLived();

	// takes the item out of the world
	void remove();

	// false once the item is picked up, merged, despawned or removed
	boolean isValid();
}
