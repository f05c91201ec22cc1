/*
 * Gathers the static helpers the command classes share for sender checks and replies. Texts are
 * looked up through the language manager per sender, then either deserialized directly with
 * MiniMessage or passed to MessageParser, which also receives the player when there is one.
 */
package org.bralevan.axochat.command;

import java.util.function.UnaryOperator;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class CommandMessageSupport {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private CommandMessageSupport() {
    }

    /**
     * Returns the sender as a Player, or sends the player-only message and returns null, so
     * callers only need to return when they get null.
     */
    static Player requirePlayerSender(CommandSender sender, AxoChat plugin) {
        if (sender instanceof Player player) {
            return player;
        }
        sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "player-only"));
        return null;
    }

    static String message(CommandSender sender, AxoChat plugin, String path) {
        return plugin.getLanguageManager().getMessage(sender, path);
    }

    static String message(CommandSender sender, AxoChat plugin, String path, String defaultValue) {
        return plugin.getLanguageManager().getMessage(sender, path, defaultValue);
    }

    static void sendMiniMessage(CommandSender sender, AxoChat plugin, String path) {
        sendMiniMessage(sender, plugin.getLanguageManager().getMessage(sender, path));
    }

    static void sendMiniMessage(CommandSender sender, String rawMessage) {
        sender.sendMessage(MINI_MESSAGE.deserialize(rawMessage));
    }

    static void sendParsedMessage(CommandSender sender, AxoChat plugin, String path) {
        // Console senders reach the parser with a null player.
        Player player = sender instanceof Player playerSender ? playerSender : null;
        sender.sendMessage(MessageParser.parse(plugin, player, plugin.getLanguageManager().getMessage(sender, path)));
    }

    /**
     * Each online player gets the text in their own language with the replacement applied to it,
     * then the console gets one copy from the language manager's lookup without a sender.
     */
    static void broadcastParsed(AxoChat plugin, String path, UnaryOperator<String> replacement) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            String message = replacement.apply(plugin.getLanguageManager().getMessage(player, path));
            player.sendMessage(MessageParser.parse(plugin, player, message));
        }
        String consoleMessage = replacement.apply(plugin.getLanguageManager().getMessage(path));
        plugin.getServer().getConsoleSender().sendMessage(MessageParser.parse(plugin, consoleMessage));
    }

    /**
     * The two no-permission helpers differ only in rendering: MiniMessage for players,
     * MessageParser for any sender.
     */
    static void sendNoPermissionMini(Player player, AxoChat plugin) {
        sendMiniMessage(player, plugin, "no-permission");
    }

    static void sendNoPermissionParsed(CommandSender sender, AxoChat plugin) {
        sendParsedMessage(sender, plugin, "no-permission");
    }
}
