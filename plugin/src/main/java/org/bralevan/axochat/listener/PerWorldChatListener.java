/*
 * Narrows the recipients of asynchronous chat to those allowed by per-world chat rules, and offers
 * static helpers that forward straight to PerWorldChatRules. The listener acts only when the
 * synchronous pipeline is off and the "per-world-chat" module is on. The helpers need no event, so
 * other code can apply the same recipient, format and group rules.
 */
package org.bralevan.axochat.listener;

import java.util.Collection;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.perworld.PerWorldChatRules;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PerWorldChatListener implements Listener {

    private final AxoChat plugin;

    public PerWorldChatListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }

        if (!plugin.getModuleManager().isModuleEnabled("per-world-chat")) {
            return;
        }

        // The event's live recipient set is passed rather than a copy, so any change the rules
        // make alters who receives the message.
        filterRecipients(plugin, event.getPlayer(), event.getRecipients());
    }

    /**
     * Accepts a collection of any element type, so callers outside this event can pass their own
     * recipient collections.
     */
    public static void filterRecipients(AxoChat plugin, Player sender, Collection<?> recipients) {
        PerWorldChatRules.filterRecipients(plugin, sender, recipients);
    }

    public static String resolveFormat(AxoChat plugin, Player player) {
        return PerWorldChatRules.resolveFormat(plugin, player);
    }

    /**
     * Looks up the per-world group key from a world name alone, with no player involved.
     */
    public static String resolveGroupKey(AxoChat plugin, String worldName) {
        return PerWorldChatRules.resolveGroupKey(plugin, worldName);
    }
}
