/*
 * Handles the clear-chat and mute-chat toggle commands. Each returns true after its permission
 * check, so the command counts as handled even when it is refused. Both announce their result
 * through broadcastParsed, which resolves a language message for each online player and once for
 * the console, and falls back to the key itself when no message exists. The mute toggle stores its
 * state in the main config under the same key that LegacyMuteChatService reads.
 */
package org.bralevan.axochat.feature.moderation.chatadmin

import java.io.IOException

import net.kyori.adventure.text.Component

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

public object ChatAdminCommandService {

    @JvmStatic
    public fun clearChat(plugin: AxoChat, sender: CommandSender): Boolean {
        if (!sender.hasPermission("axochat.clear")) {
            sendParsed(plugin, sender, "no-permission")
            return true
        }

        // Push earlier messages off screen with blank lines
        repeat(100) {
            for (player in plugin.server.onlinePlayers) {
                // Players with the clear bypass permission get no blank lines, so their history
                // stays visible; every other online player gets 100.
                if (!player.hasPermission("axochat.clear.bypass")) {
                    Text.send(player, Component.empty())
                }
            }
        }

        broadcastParsed(plugin, "commands.clear-chat.success") { message ->
            message.replace("%player%", sender.name)
        }
        return true
    }

    @JvmStatic
    public fun toggleChatMute(plugin: AxoChat, sender: CommandSender): Boolean {
        if (!sender.hasPermission("axochat.mutechat")) {
            sendParsed(plugin, sender, "no-permission")
            return true
        }

        val config = plugin.configManager.getConfig()
        val nextState = !config.getBoolean("mute-chat.muted", false)
        config.set("mute-chat.muted", nextState)
        // A failed save is only logged. The in-memory flag stays flipped, so the mute still takes
        // effect and the announcement still goes out.
        try {
            plugin.configManager.saveMainConfig()
        } catch (exception: IOException) {
            plugin.logger.severe(
                "No se pudo guardar config.yml tras cambiar el estado de mute-chat: " +
                    exception.message,
            )
        }

        broadcastParsed(plugin, if (nextState) {
            "commands.mute-chat.enabled"
        } else {
            "commands.mute-chat.disabled"
        }) { message -> message }
        return true
    }

    private fun sendParsed(plugin: AxoChat, sender: CommandSender, path: String) {
        val message = plugin.languageManager.getMessage(sender, path) ?: path
        Text.send(sender, MessageParser.parse(plugin, sender as? Player, message))
    }

    private fun broadcastParsed(
        plugin: AxoChat,
        path: String,
        template: (String) -> String,
    ) {
        for (player in plugin.server.onlinePlayers) {
            val message = plugin.languageManager.getMessage(player, path) ?: path
            Text.send(player, MessageParser.parse(plugin, player, template(message)))
        }
        // The console uses the message lookup without a player, then gets the same template
        // applied as the players do.
        val message = plugin.languageManager.getMessage(path) ?: path
        Text.send(plugin.server.consoleSender, MessageParser.parse(plugin, template(message)))
    }
}
