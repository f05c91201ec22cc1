/*
 * Answers chat messages from a keyword table in the chat bot config. scheduleReplyIfMatched asks
 * findReply for a reply and, if there is one, queues it through the plugin's scheduler to reach
 * the player one second later. The config is read again on every lookup, so nothing is cached.
 */
package org.bralevan.axochat.service;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class ChatBotResponseService {
    private final AxoChat plugin;

    public ChatBotResponseService(AxoChat plugin) {
        this.plugin = plugin;
    }

    public boolean scheduleReplyIfMatched(Player player, String message) {
        if (player == null || message == null || message.isBlank()) return false;
        String reply = findReply(message);
        if (reply == null || reply.isBlank()) return false;

        // The task checks isOnline because the player may leave during the one-second delay;
        // returning true means a reply was queued, not that it was delivered.
        plugin.getSchedulerAdapter().runLater(() -> {
            if (player.isOnline())
                player.sendMessage(MessageParser.parse(plugin, player, reply));
        }, 1L, TimeUnit.SECONDS);
        return true;
    }

    public String findReply(String message) {
        ConfigurationSection responses = plugin.getConfigManager().getChatBot().getConfigurationSection("responses");
        if (responses == null) return null;

        String normalizedMessage = message.toLowerCase(Locale.ROOT);
        for (String key : responses.getKeys(false)) {
            for (String keyword : plugin.getConfigManager().getChatBot().getStringList("responses." + key + ".keywords")) {
                // Case-insensitive substring test: keyword "help" matches "Can you HELP me". The
                // first key in section order with any hit ends the search, so a blank reply there
                // yields null even if later keys would match.
                if (normalizedMessage.contains(keyword.toLowerCase(Locale.ROOT))) {
                    String reply = plugin.getConfigManager().getChatBot().getString("responses." + key + ".reply");
                    return reply == null || reply.isBlank() ? null : reply;
                }
            }
        }
        return null;
    }
}
