/*
 * Listens to asynchronous player chat while the chatbot module is enabled and passes each
 * message's sender and plain text to the plugin's chatbot response service, which decides whether
 * to schedule a reply.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatBotModule extends org.bralevan.axochat.module.Module implements Listener {

    public ChatBotModule(AxoChat plugin) {
        super(plugin, "chatbot");
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        // The response service is stopped only when the plugin currently holds one.
        if (plugin.getChatBotResponseService() != null) {
            plugin.getChatBotResponseService().stop();
        }
    }

    /**
     * MONITOR priority runs after other handlers, and cancelled chat never reaches this method.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (AsyncChatModuleSupport.shouldSkip(plugin, isEnabled())) {
            return;
        }

        Player player = AsyncChatModuleSupport.player(event);
        String originalMessage = AsyncChatModuleSupport.plainMessage(event);

        plugin.getChatBotResponseService().scheduleReplyIfMatched(player, originalMessage);
    }
}
