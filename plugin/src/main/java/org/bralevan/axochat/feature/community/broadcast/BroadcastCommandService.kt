/*
 * Runs the broadcast command. After the permission and argument checks, it wraps the joined
 * arguments in the configured header, prefix and footer, parses the result once, and sends that
 * one component to every online player and to the console. A configured sound is played to each
 * player. When a network manager is present and active, the raw message is also forwarded across
 * the network.
 */
package org.bralevan.axochat.feature.community.broadcast

import java.util.Locale

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object BroadcastCommandService {
    @JvmStatic
    fun execute(plugin: AxoChat, sender: CommandSender, args: Array<String>): Boolean {
        if (!sender.hasPermission("axochat.broadcast")) {
            sendParsed(plugin, sender, "no-permission")
            return true
        }

        if (args.isEmpty()) {
            sendParsed(plugin, sender, "commands.broadcast.usage")
            return true
        }

        val message = args.joinToString(" ")
        val config = plugin.configManager.config
        val prefix = config.getString("broadcast.prefix", "")!!
        val header = config.getString("broadcast.header", "")!!
        val footer = config.getString("broadcast.footer", "")!!
        val soundName = config.getString("broadcast.sound", "")!!
        val playerContext = sender as? Player

        // The header and footer each get their own line, but only when they are non-empty. The
        // prefix is always prepended, even when it is blank.
        val fullMessage = buildString {
            if (header.isNotEmpty()) {
                append(header).append('\n')
            }
            append(prefix).append(message)
            if (footer.isNotEmpty()) {
                append('\n').append(footer)
            }
        }

        val component = MessageParser.parse(plugin, playerContext, fullMessage)

        plugin.server.onlinePlayers.forEach { player ->
            Text.send(player, component)
            if (soundName.isNotEmpty()) {
                playBroadcastSound(plugin, player, soundName)
            }
        }

        Text.send(plugin.server.consoleSender, component)

        // The network receives only the joined arguments, without the header, prefix or footer.
        plugin.networkManager?.takeIf { it.isNetworkActive }?.broadcastNetworkAnnouncement(message)
        return true
    }

    private fun sendParsed(plugin: AxoChat, sender: CommandSender, messagePath: String) {
        // If no localized text exists, the message path itself is parsed and shown.
        val message = plugin.languageManager.getMessage(sender, messagePath) ?: messagePath
        Text.send(sender, MessageParser.parse(plugin, sender as? Player, message))
    }

    private fun playBroadcastSound(plugin: AxoChat, player: Player, soundName: String) {
        try {
            // The configured name is lowercased and looked up under the minecraft namespace. An
            // unknown key only logs a warning, and any exception is caught so the loop over the
            // remaining players continues.
            val sound = Registry.SOUNDS[NamespacedKey.minecraft(soundName.lowercase(Locale.getDefault()))]
            if (sound == null) {
                plugin.logger.warning("Sonido no válido configurado para la transmisión: $soundName")
                return
            }
            player.playSound(player.location, sound, 1f, 1f)
        } catch (exception: Exception) {
            plugin.logger.warning("Error al reproducir el sonido para la transmisión: $soundName - ${exception.message}")
        }
    }
}
