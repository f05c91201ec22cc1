/*
 * Trims chat recipients by local radius when the synchronous pipeline is off, handing the event's
 * live recipient set to the recipient filter.
 */
package org.bralevan.axochat.listener;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.radius.ChatRecipientFilter;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Filters chat recipients by local chat radius.
 */
public class ChatRadiusListener implements Listener {

    private final AxoChat plugin;
    private final ChatRecipientFilter recipientFilter;

    public ChatRadiusListener(AxoChat plugin) {
        this.plugin = plugin;
        this.recipientFilter = new ChatRecipientFilter(plugin);
    }

    /**
     * At NORMAL this runs after the LOW moderation checks and before ChatFormatListener copies the
     * recipients at HIGHEST. Without ignoreCancelled it also runs for cancelled messages.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }
        recipientFilter.filterRadius(event.getPlayer(), event.getRecipients());
    }
}
