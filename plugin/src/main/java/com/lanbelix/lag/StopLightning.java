/*
 * Logs the x and y of each lightning strike and cancels the strike while the plug-in's
 * stopLightning flag is set, which /lag lightning toggles.
 */
package com.lanbelix.lag;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.weather.LightningStrikeEvent;

public class StopLightning implements Listener
{
	Lag l; 
	public StopLightning(Lag l)
	{
		this.l = l;
	}

	/**
	 * HIGHEST priority makes this run after lower-priority handlers.
	 */
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onLightningStrike(LightningStrikeEvent e)
	{
		l.getLogger().info("Lightning Strike @ "+e.getLightning().getLocation().getX()+" : "+e.getLightning().getLocation().getY());
		if(l.stopLightning)
		{
			e.setCancelled(true);
			l.getLogger().info("Cancelling Lightning Strike!");
		}
	}
}
