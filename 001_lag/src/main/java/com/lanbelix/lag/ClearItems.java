/*
 * Adds each spawned item entity to the plug-in's shared list, which the timed sweep in Lag ages
 * and removes.
 */
package com.lanbelix.lag;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;

public class ClearItems implements Listener{

	Lag l;
	
	public ClearItems(Lag l)
	{
		this.l=l;
	}
	
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onItemSpawn(ItemSpawnEvent e)
	{
		l.items.add(e.getEntity());
	}
	
}
