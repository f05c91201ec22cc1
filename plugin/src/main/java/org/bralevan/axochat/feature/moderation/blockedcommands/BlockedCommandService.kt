/*
 * Checks a typed command line against the configured block list and turns a match into messages
 * and console commands. evaluate only reads config and builds a BlockedCommandDecision.
 * applyEffects then sends its warning to the player and the staff notice to permitted online
 * players, and schedules each run command.
 */
package org.bralevan.axochat.feature.moderation.blockedcommands

import java.util.Locale

import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.Bukkit
import org.bukkit.entity.Player

public class BlockedCommandService(private val plugin: AxoChat) {

    public fun evaluate(player: Player, commandLine: String): BlockedCommandDecision {
        if (player.hasPermission("axochat.blockedcommands.bypass")) {
            return BlockedCommandDecision.allow()
        }
        // Only the first space-separated token is compared, lowercased, so "Ban Steve" becomes
        // "ban"; arguments never affect the match.
        val command = commandLine.split(" ")[0].lowercase(Locale.getDefault())
        val config = plugin.configManager.getConfig()
        val blocked = config.getStringList("blocked-commands.commands")
        if (blocked.contains(command)) {
            return BlockedCommandDecision.block(
                config.getString("blocked-commands.warning-message",
                    "<red>Ese comando esta bloqueado en este servidor.</red>"),
                if (config.getBoolean("blocked-commands.notify-staff", false))
                    "<red>[Blocked-Cmd]</red> <yellow>" + player.name + " ha intentado usar: " +
                        MiniMessage.miniMessage().escapeTags(commandLine) + "</yellow>"
                else null,
                config.getStringList("blocked-commands.run-commands"),
            )
        }
        return BlockedCommandDecision.allow()
    }

    public fun applyEffects(player: Player, decision: BlockedCommandDecision) {
        Text.send(player, MessageParser.parse(plugin, player, decision.warning))
        decision.notifyMessage?.let { notification ->
            for (online in Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("axochat.blockedcommands.notify")) {
                    Text.send(online, MessageParser.parse(plugin, notification))
                }
            }
        }
        for (command in decision.runCommands) {
            // Each console command is scheduled separately through the plugin's scheduler adapter,
            // with %player% replaced by the blocked player's name.
            plugin.schedulerAdapter.run {
                Bukkit.dispatchCommand(
                    Bukkit.getConsoleSender(),
                    command.replace("%player%", player.name),
                )
            }
        }
    }
}
