/*
 * Filters banned words from asynchronous chat using three keys from the banned-words config:
 * words, action (default REPLACE) and replace-with (default ***). A word counts as found if the
 * lowercased plain message contains it as a substring. If the action is CANCEL, the first match
 * warns the sender and cancels the event. Otherwise each match is replaced, ignoring case, in a
 * MiniMessage-escaped copy, and that copy is deserialized back into the event.
 */
package org.bralevan.axochat.module.impl;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axochat.AxoChat;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class WordFilterModule extends org.bralevan.axochat.module.Module implements Listener {
    public WordFilterModule(AxoChat plugin) {
        super(plugin, "word-filter");
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (AsyncChatModuleSupport.shouldSkip(plugin, isEnabled())) {
            return;
        }

        Player player = AsyncChatModuleSupport.player(event);
        if (player.hasPermission("axochat.filter.bypass")) {
            return;
        }

        String originalMessage = AsyncChatModuleSupport.plainMessage(event);
        // Escaping keeps any tag-like text the player typed literal when the filtered string is
        // later deserialized.
        String escapedMessage = AxoChat.MINI_MESSAGE.escapeTags(originalMessage);
        String filteredMessage = escapedMessage;
        String action = plugin.getConfigManager().getBannedWords().getString("action", "REPLACE");
        String replacement = plugin.getConfigManager().getBannedWords().getString("replace-with", "***");

        for (String word : plugin.getConfigManager().getBannedWords().getStringList("words")) {
            // Matching is by substring, so a banned word also matches inside longer words.
            if (originalMessage.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                if (action.equalsIgnoreCase("CANCEL")) {
                    AsyncChatModuleSupport.sendMiniMessageWarning(player, plugin, "chat.banned-word");
                    event.setCancelled(true);
                    return;
                }
                // Pattern.quote and Matcher.quoteReplacement make both the word and the
                // replacement literal. For example, with the word "bad", "BAD day" becomes "***
                // day".
                filteredMessage = filteredMessage.replaceAll(
                        "(?i)" + Pattern.quote(word),
                        Matcher.quoteReplacement(replacement)
                );
            }
        }

        // Comparing against the escaped copy means a message with no replacements keeps its
        // original component and styling.
        if (!filteredMessage.equals(escapedMessage)) {
            event.message(AxoChat.MINI_MESSAGE.deserialize(filteredMessage));
        }
    }
}
