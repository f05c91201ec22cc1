/*
 * Handles the staff chat command and delivers staff messages. Console senders must pass text,
 * which is sent under the fixed name "Consola"; players either send text directly or, with no
 * arguments, flip a toggle kept in a concurrent set that other code can query through isToggled
 * and clear through removePlayer. Each staff message goes to online players with the staffchat
 * permission, to the console, and over the network when it is active.
 */
package org.bralevan.axochat.feature.staff.staffchat

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StaffChatCommandService(private val plugin: AxoChat) {
    private val toggledPlayerIds = ConcurrentHashMap.newKeySet<UUID>()

    fun execute(sender: CommandSender, args: Array<out String>): Boolean {
        if (!sender.hasPermission("axochat.staffchat")) {
            sendParsed(sender, "no-permission")
            return true
        }

        val player = sender as? Player
        if (player == null) {
            if (args.isEmpty()) {
                sendParsed(sender, "commands.staff-chat.console-usage")
            } else {
                // Console text goes straight through without the emoji step used for players.
                sendStaffMessage("Consola", args.joinToString(" "))
            }
            return true
        }

        if (args.isEmpty()) {
            toggleStaffChat(player)
        } else {
            sendStaffMessage(player, args.joinToString(" "))
        }
        return true
    }

    fun sendStaffMessage(sender: Player, message: String) {
        sendStaffMessage(sender.name, plugin.emojiManager.parseEmojis(sender, message))
    }

    fun sendStaffMessage(senderName: String, message: String) {
        // Placeholders are replaced before MiniMessage parsing, so the message text is parsed as
        // part of the format; both %player_name% and %player%, and both <message> and {message},
        // are accepted.
        val format = plugin.configManager.config.getString(
            "staff-chat.format",
            DEFAULT_FORMAT
        )!!
            .replace("%player_name%", senderName)
            .replace("%player%", senderName)
            .replace("<message>", message)
            .replace("{message}", message)

        plugin.server.onlinePlayers.forEach { onlinePlayer ->
            if (onlinePlayer.hasPermission("axochat.staffchat")) {
                Text.send(onlinePlayer, MessageParser.parse(plugin, format))
            }
        }

        val network = plugin.networkManager
        if (network?.isNetworkActive == true) {
            // Remote servers get the name and message text, not the formatted line.
            network.broadcastStaffChat(senderName, message)
        }

        Text.send(plugin.server.consoleSender, MessageParser.parse(plugin, format))
    }

    fun isToggled(playerId: UUID): Boolean = toggledPlayerIds.contains(playerId)

    fun removePlayer(playerId: UUID) {
        toggledPlayerIds.remove(playerId)
    }

    private fun toggleStaffChat(player: Player) {
        // Set.add returns false when the id is already present, so one call both detects the
        // current state and turns the toggle on when it was off.
        if (!toggledPlayerIds.add(player.uniqueId)) {
            toggledPlayerIds.remove(player.uniqueId)
            sendParsed(player, "commands.staff-chat.disabled")
            return
        }
        sendParsed(player, "commands.staff-chat.enabled")
    }

    private fun sendParsed(sender: CommandSender, path: String) {
        Text.send(sender, MessageParser.parse(plugin, sender as? Player, plugin.languageManager.getMessage(sender, path)!!))
    }

    companion object {
        private const val DEFAULT_FORMAT =
            "<color:#ff5555>[STAFF]</color> %player_name% <color:#aaaaaa>»</color> <color:#ffaaaa><message>"
    }
}
