/*
 * Cancels chat messages that have too many capital letters. Enabling registers the module as a
 * listener and disabling unregisters it. Each async chat event first passes the shared skip check,
 * then a bypass permission, then a minimum length, and only then is its uppercase share measured.
 */
package org.bralevan.axochat.module.impl;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.module.Module;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class CapsFilterModule extends Module implements Listener {

    public CapsFilterModule(final AxoChat plugin) {
        super(plugin, "caps-filter");
    }

    @Override
    public void enable() {
        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    /**
     * LOW priority runs this handler before handlers at NORMAL, so later listeners see the message
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onChat(final AsyncChatEvent event) {
        // The enabled flag is checked as well as the listener registration, so a message in flight
        // while the module turns off is ignored.
        if (AsyncChatModuleSupport.shouldSkip(this.plugin, this.isEnabled())) {
            return;
        }

        final Player player = AsyncChatModuleSupport.player(event);
        if (player.hasPermission("axochat.caps.bypass")) return;

        final String originalMessage = AsyncChatModuleSupport.plainMessage(event);

        // Evitar verificar textos demasiado cortos
        final int minLength = this.plugin.getConfigManager().getConfig().getInt("filters.caps.min-length", 5);
        // Length counts every character, including spaces and punctuation, so a short "HI!!" of 4
        // characters passes under the default of 5.
        if (originalMessage.length() < minLength) return;

        // Contar mayúsculas
        final long upperCount = originalMessage.chars().filter(Character::isUpperCase).count();
        // Non-letters count in the length but never as uppercase. For example, "HELLO there" gives
        // 5 / 11, about 45.5%, which passes the default of 60.
        final double percent = ((double) upperCount / originalMessage.length()) * 100;

        final int maxPercent = this.plugin.getConfigManager().getConfig().getInt("filters.caps.max-percentage", 60);

        // The limit is inclusive: "ABCde" gives 3 / 5 = 60%, which is cancelled at the default
        // limit of 60.
        if (percent >= maxPercent) {
            AsyncChatModuleSupport.sendMiniMessageWarning(player, this.plugin, "chat.caps-warning");
            event.setCancelled(true);
        }
    }
}
