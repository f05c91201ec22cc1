/*
 * Helpers shared by the asynchronous chat handlers of the module classes: a skip test, accessors
 * for the event's player and message, and a warning sender that looks up a localized string for
 * the player and deserializes it as MiniMessage.
 */
package org.bralevan.axochat.module.impl;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.text.Text;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;

final class AsyncChatModuleSupport {

    /**
     * One shared MiniMessage instance serves every warning.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private AsyncChatModuleSupport() {}

    /**
     * Skips when the synchronous pipeline is in use or the module is off; for example pipeline off
     * and module on gives false, so the handler runs.
     */
    static boolean shouldSkip(AxoChat plugin, boolean moduleEnabled) {
        return plugin.usesSynchronousChatPipeline() || !moduleEnabled;
    }

    static Player player(AsyncPlayerChatEvent event) {
        return event.getPlayer();
    }

    static String plainMessage(AsyncPlayerChatEvent event) {
        return event.getMessage();
    }

    static void sendMiniMessageWarning(Player player, AxoChat plugin, String path) {
        // The text goes through MiniMessage directly, not through MessageParser, so only
        // MiniMessage formatting is applied.
        Text.send(player, MINI_MESSAGE.deserialize(plugin.getLanguageManager().getMessage(player, path)));
    }
}
