// Stand-in for the server's API, which can't be had here: only what LagPlugin and the stand-in server call.
package org.bukkit.event.weather;

import org.bukkit.entity.LightningStrike;

public class LightningStrikeEvent {
	private final LightningStrike lightning;
	private boolean cancelled;

	public LightningStrikeEvent(LightningStrike lightning) {
		this.lightning = lightning;
	}

	public LightningStrike getLightning() {
		return lightning;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
