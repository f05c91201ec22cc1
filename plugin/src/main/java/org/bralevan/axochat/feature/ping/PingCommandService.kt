/*
 * Reports network latency for a command: after a permission check, no arguments shows the sender's
 * own ping, and one name shows that online player's ping to the sender. Every branch sends a
 * single localized message and returns true.
 */
package org.bralevan.axochat.feature.ping

import net.kyori.adventure.text.Component
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

class PingCommandService(private val plugin: AxoChat) {

    fun execute(sender: CommandSender, args: Array<String>): Boolean {
        if (!sender.hasPermission("axochat.ping")) {
            val message = plugin.languageManager.getMessage(sender, "no-permission")!!
            Text.send(sender, parseForSender(sender, message))
            return true
        }

        if (args.isEmpty()) {
            // The console has no ping of its own, so it gets the player-only text, sent without
            // parsing.
            val player = sender as? Player ?: run {
                val message = plugin.languageManager.getMessage(sender, "player-only")!!
                Text.send(sender, message)
                return true
            }
            val ping = player.ping
            val message = plugin.languageManager.getMessage(player, "commands.ping.self")!!
                .replace("%ping%", ping.toString())
            Text.send(player, MessageParser.parse(plugin, player, message))
            return true
        }

        // Only the first argument is read; further arguments are ignored.
        val target = plugin.server.getPlayer(args[0]) ?: run {
            val notFound = plugin.languageManager.getMessage(sender, "messaging.player-not-found")!!
            Text.send(sender, parseForSender(sender, notFound))
            return true
        }

        val ping = target.ping
        // For target Steve at 42 the template's %player% and %ping% become Steve and 42, in the
        // sender's language.
        val message = plugin.languageManager.getMessage(sender, "commands.ping.other")!!
            .replace("%player%", target.name)
            .replace("%ping%", ping.toString())
        Text.send(sender, MessageParser.parse(plugin, message))
        return true
    }

    private fun parseForSender(sender: CommandSender, message: String): Component {
        return MessageParser.parse(plugin, sender as? Player, message)
    }
}
