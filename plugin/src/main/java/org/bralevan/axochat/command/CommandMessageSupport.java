/*
 * Package-private helpers that the command classes share for finding localized messages and
 * sending them. Each message is looked up per sender through the language manager. It is then
 * either deserialized as MiniMessage or run through MessageParser with the sending player, and
 * delivered with Text.send. The class cannot be instantiated and keeps one shared MiniMessage
 * instance.
 */
package org.bralevan.axochat.command;

import java.util.function.UnaryOperator;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.text.Text;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class CommandMessageSupport {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private CommandMessageSupport() {
    }

    /**
     * Returns the sender as a Player, or sends the localized player-only message and returns null,
     * so callers must stop when they get null.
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

    /**
     * The raw string is deserialized as it is, with no MessageParser pass.
     */
    static void sendMiniMessage(CommandSender sender, String rawMessage) {
        Text.send(sender, MINI_MESSAGE.deserialize(rawMessage));
    }

    static void sendParsedMessage(CommandSender sender, AxoChat plugin, String path) {
        // The console and other non-player senders pass a null player to the parser.
        Player player = sender instanceof Player playerSender ? playerSender : null;
        Text.send(sender, MessageParser.parse(plugin, player, plugin.getLanguageManager().getMessage(sender, path)));
    }

    /**
     * Each online player gets the text in their own language, with the replacement applied to that
     * localized text and parsed with that player as context. The console then gets one copy from
     * the sender-less lookup. With three players online, the replacement runs four times.
     */
    static void broadcastParsed(AxoChat plugin, String path, UnaryOperator<String> replacement) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            String message = replacement.apply(plugin.getLanguageManager().getMessage(player, path));
            Text.send(player, MessageParser.parse(plugin, player, message));
        }

        String consoleMessage = replacement.apply(plugin.getLanguageManager().getMessage(path));
        Text.send(plugin.getServer().getConsoleSender(), MessageParser.parse(plugin, consoleMessage));
    }

    /**
     * Players get the no-permission text as plain MiniMessage, while the parsed variant below
     * works for any sender.
     */
    static void sendNoPermissionMini(Player player, AxoChat plugin) {
        sendMiniMessage(player, plugin, "no-permission");
    }

    static void sendNoPermissionParsed(CommandSender sender, AxoChat plugin) {
        sendParsedMessage(sender, plugin, "no-permission");
    }
}
