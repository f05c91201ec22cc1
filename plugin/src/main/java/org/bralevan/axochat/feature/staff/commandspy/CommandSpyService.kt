/*
 * Handles staff spying: it toggles per-player spy and command-spy flags held by the chat manager,
 * and echoes commands typed by players to online staff who have either flag on. observeCommand
 * filters by bypass permission and an ignored-command list, builds one formatted line, sends it
 * locally and hands the raw command to the network manager when a network is active. Both toggles
 * share one helper keyed by a type string.
 */
package org.bralevan.axochat.feature.staff.commandspy

import net.kyori.adventure.text.minimessage.MiniMessage
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import java.util.Locale

object CommandSpyService {
    private val miniMessage = MiniMessage.miniMessage()

    @JvmStatic
    fun toggleSpy(plugin: AxoChat, sender: CommandSender): Boolean = toggle(plugin, sender, "spy")

    @JvmStatic
    fun toggleCommandSpy(plugin: AxoChat, sender: CommandSender): Boolean = toggle(plugin, sender, "commandspy")

    @JvmStatic
    fun observeCommand(plugin: AxoChat, player: Player, message: String) {
        if (player.hasPermission("axochat.commandspy.bypass")) {
            return
        }

        // Only the first space-separated token is checked, lowercased, so "Tell Bob hi" is matched
        // as "tell"; ignored-list entries must be lowercase to match.
        val commandName = message.split(" ").first().lowercase(Locale.getDefault())
        val ignoredCommands = plugin.configManager.config.getStringList("command-spy.ignored-commands")

        if (ignoredCommands.contains(commandName)) {
            return
        }

        // The command text is tag-escaped so MiniMessage tags a player typed show literally
        // instead of styling the spy line.
        val format = plugin.configManager.config.getString(
            "command-spy.format",
            "<color:#ffaa00>[CmdSpy]</color> <color:#aaaaaa>%player%: %command%</color>"
        )!!.replace("%player%", player.name).replace("%command%", miniMessage.escapeTags(message))

        plugin.server.onlinePlayers.forEach { online ->
            if (!online.hasPermission("axochat.commandspy") || online == player) {
                return@forEach
            }

            if (plugin.chatManager.isCommandSpying(online.uniqueId) || plugin.chatManager.isSpying(online.uniqueId)) {
                Text.send(online, MessageParser.parse(plugin, format))
            }
        }

        val network = plugin.networkManager
        if (network?.isNetworkActive == true) {
            network.broadcastCommandSpy(player.name, message)
        }
    }

    private fun toggle(plugin: AxoChat, sender: CommandSender, type: String): Boolean {
        val player = sender as? Player ?: run {
            Text.send(sender, plugin.languageManager.getMessage(sender, "player-only")!!)
            return true
        }

        // Any type other than "spy" is treated as command spy for both the permission and the
        // toggle.
        val permission = if (type == "spy") "axochat.spy" else "axochat.commandspy"
        if (!player.hasPermission(permission)) {
            Text.send(player, miniMessage.deserialize(plugin.languageManager.getMessage(player, "no-permission")!!))
            return true
        }

        val enabled = if (type == "spy") {
            plugin.chatManager.toggleSpy(player.uniqueId)
        } else {
            plugin.chatManager.toggleCommandSpy(player.uniqueId)
        }

        val path = if (type == "spy") {
            if (enabled) "spy.enabled" else "spy.disabled"
        } else {
            if (enabled) "command-spy.enabled" else "command-spy.disabled"
        }

        val response = plugin.languageManager.getMessage(player, path)!!
        Text.send(player, miniMessage.deserialize(response))
        return true
    }
}
