/*
 * Broadcasts a staff warning, built from the command arguments, to every online player and then to
 * the console. The execute method checks the permission and argument count first, then builds the
 * message. It wraps the joined text in an optional configured header and footer and parses each
 * part through MessageParser. It sends the result to each player, playing an optional registry
 * sound for each one.
 */
package org.bralevan.axochat.feature.staff.warning

import java.util.Locale

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

class WarningCommandService(private val plugin: AxoChat) {

    /**
     * Every path returns true, including a missing permission and empty arguments, which are
     * answered with localized messages rather than the command's own usage text.
     */
    fun execute(sender: CommandSender, args: Array<String>): Boolean {
        if (!sender.hasPermission("axochat.warning")) {
            val msg = plugin.languageManager.getMessage(sender, "no-permission")!!
            Text.send(sender, MessageParser.parse(plugin, sender as? Player, msg))
            return true
        }

        if (args.isEmpty()) {
            val msg = plugin.languageManager.getMessage(sender, "commands.warning.usage")!!
            Text.send(sender, MessageParser.parse(plugin, sender as? Player, msg))
            return true
        }

        // For example, args ["server", "restart"] become "server restart"; the configured prefix
        // is joined in front before parsing, so tags in the prefix can style the message text.
        val message = args.joinToString(" ")
        val config = plugin.configManager.config
        val prefix = config.getString("warning.prefix", "")
        val header = config.getString("warning.header", "")
        val footer = config.getString("warning.footer", "")
        val soundName = config.getString("warning.sound", "")

        // Header and footer are added only when their configured strings are non-empty, each
        // separated from the body by a newline, so an empty setting leaves no blank line.
        var finalMessage: TextComponent = Component.empty()
        if (header!!.isNotEmpty()) {
            finalMessage = finalMessage.append(
                MessageParser.parse(
                    plugin,
                    header
                )
            ).append(Component.newline())
        }

        finalMessage = finalMessage.append(
            MessageParser.parse(
                plugin,
                prefix + message
            )
        )

        if (footer!!.isNotEmpty()) {
            finalMessage = finalMessage.append(
                Component.newline()
            ).append(
                MessageParser.parse(
                    plugin,
                    footer
                )
            )
        }

        plugin.server.onlinePlayers.forEach { onlinePlayer ->
            Text.send(onlinePlayer, finalMessage)

            // Sound handling runs separately for each player; an unknown key or a thrown exception
            // is only logged, so the text still reaches every player.
            if (soundName!!.isNotEmpty()) {
                try {
                    // The configured name is lowercased and looked up under the minecraft
                    // namespace, so the setting must be the key path of a registered sound.
                    val soundKey = NamespacedKey.minecraft(soundName.lowercase(Locale.getDefault()))
                    val sound: Sound? = Registry.SOUNDS.get(soundKey)
                    if (sound != null) {
                        onlinePlayer.playSound(onlinePlayer.location, sound, 1f, 1f)
                    } else {
                        plugin.logger.warning("Sonido no válido configurado para la advertencia: $soundName. El sonido no se ha encontrado en el registro.")
                    }
                } catch (e: Exception) {
                    plugin.logger.warning("Error al reproducir el sonido de la advertencia: $soundName - ${e.message}")
                }
            }
        }

        // The console receives the same component after all players.
        Text.send(plugin.server.consoleSender, finalMessage)
        return true
    }
}
