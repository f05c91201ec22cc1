/*
 * Answers two listing commands from the live online-player collection: one shows everyone with the
 * server's capacity, the other only players with the staff permission or operator status. Both
 * send a header first, then either the names joined by a localized delimiter or a localized empty
 * notice, and both return true on every path.
 */
package org.bralevan.axochat.feature.playerlist

import net.kyori.adventure.text.Component
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

class PlayerListCommandService(private val plugin: AxoChat) {

    fun executeList(sender: CommandSender): Boolean {
        if (!sender.hasPermission("axochat.list")) {
            val message = plugin.languageManager.getMessage(sender, "no-permission")!!
            Text.send(sender, parseForSender(sender, message))
            return true
        }

        val onlinePlayers = plugin.server.onlinePlayers
        // With 3 of 20 slots used, %online% becomes 3 and %max% becomes 20; the header is sent
        // even when nobody is online.
        val header = plugin.languageManager.getMessage(sender, "commands.list.header")!!
            .replace("%online%", onlinePlayers.size.toString())
            .replace("%max%", plugin.server.maxPlayers.toString())
        Text.send(sender, MessageParser.parse(plugin, header))

        val playerNames = onlinePlayers.map { it.name }
        // An empty list gets its own message rather than a blank joined line.
        if (playerNames.isNotEmpty()) {
            val delimiter = plugin.languageManager.getMessage(sender, "commands.list.delimiter")!!
            // With delimiter ", " and players Alex and Steve this sends "Alex, Steve" as one
            // message.
            Text.send(sender, MessageParser.parse(plugin, playerNames.joinToString(delimiter)))
        } else {
            val empty = plugin.languageManager.getMessage(sender, "commands.list.empty")!!
            Text.send(sender, MessageParser.parse(plugin, empty))
        }
        return true
    }

    fun executeStaffList(sender: CommandSender): Boolean {
        if (!sender.hasPermission("axochat.stafflist")) {
            val message = plugin.languageManager.getMessage(sender, "no-permission")!!
            Text.send(sender, parseForSender(sender, message))
            return true
        }

        val onlinePlayers = plugin.server.onlinePlayers
        // Operators count as staff even without the axochat.staff permission.
        val staffMembers = onlinePlayers.filter { player ->
            player.hasPermission("axochat.staff") || player.isOp
        }.map { it.name }

        // %count% is the number of matching staff, e.g. 0 when only regular players are online,
        // which then leads to the empty notice below.
        val header = plugin.languageManager.getMessage(sender, "commands.staff-list.header")!!
            .replace("%count%", staffMembers.size.toString())
        Text.send(sender, MessageParser.parse(plugin, header))

        if (staffMembers.isNotEmpty()) {
            val delimiter = plugin.languageManager.getMessage(sender, "commands.staff-list.delimiter")!!
            Text.send(sender, MessageParser.parse(plugin, staffMembers.joinToString(delimiter)))
        } else {
            val empty = plugin.languageManager.getMessage(sender, "commands.staff-list.empty")!!
            Text.send(sender, MessageParser.parse(plugin, empty))
        }
        return true
    }

    private fun parseForSender(sender: CommandSender, message: String): Component {
        return MessageParser.parse(plugin, sender as? Player, message)
    }
}
