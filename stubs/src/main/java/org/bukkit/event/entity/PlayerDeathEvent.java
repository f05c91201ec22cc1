// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The dropped experience passed in is lost in this stub; Paper keeps it, along with keep-inventory
 * and new-level settings.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return getEntity(); }
    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component deathMessage) { this.deathMessage = deathMessage; }

    public String getDeathMessage() {
        return deathMessage == null ? null : LegacyComponentSerializer.legacySection().serialize(deathMessage);
    }

    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage == null ? null : LegacyComponentSerializer.legacySection().deserialize(deathMessage);
    }
}
