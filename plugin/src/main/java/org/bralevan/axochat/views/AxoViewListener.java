package org.bralevan.axochat.views;

import org.bralevan.axochat.AxoChat;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Views are read-only: every click while an AxoChat view is open is cancelled, so nothing is taken
 * from a snapshot.
 */
public class AxoViewListener implements Listener {

    /**
     * The plugin is taken as AxoChat passes it; the listener itself needs no state.
     */
    public AxoViewListener(AxoChat plugin) {
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // getInventory() is the top inventory, so clicks in the viewer's own inventory below the
        // view are cancelled too, and shift-clicks cannot move items in or out.
        if (event.getInventory().getHolder() instanceof AxoViewHolder) {
            event.setCancelled(true);
        }
    }
}
