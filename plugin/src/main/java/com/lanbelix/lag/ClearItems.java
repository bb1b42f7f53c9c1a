/*
 * Records each spawned item entity in the plugin's shared items collection on the Lag instance,
 * logging its entity type.
 */
package com.lanbelix.lag;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;

public class ClearItems implements Listener {

    Lag lag;

    public ClearItems(Lag lag) {
        this.lag = lag;
    }

    /**
     * Runs after lower-priority handlers and, without ignoreCancelled, also records spawns they
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onItemSpawn(ItemSpawnEvent e) {
        lag.items.add(e.getEntity());
        lag.getLogger().info("Item Spawned: " + e.getEntityType());

    }
}
