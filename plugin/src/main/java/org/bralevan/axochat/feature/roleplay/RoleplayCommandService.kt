/*
 * Runs two roleplay commands that broadcast to everyone: one announces a free-text action by the
 * player, the other a random roll from 1 to a chosen maximum. Both first require a player sender,
 * then the matching permission, and report problems only to that player through plain MiniMessage
 * deserialization. Broadcasts go through one helper that renders the template separately for each
 * online player in their language, then once more for the console.
 */
package org.bralevan.axochat.feature.roleplay

import java.util.Random
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

class RoleplayCommandService(private val plugin: AxoChat) {
    private val random = Random()
    private val miniMessage = MiniMessage.miniMessage()

    fun executeMe(sender: CommandSender, label: String, args: Array<out String>): Boolean {
        // The player check comes before the permission check, so the console is told player-only
        // whatever its permissions.
        val player = requirePlayer(sender) ?: return true
        if (!player.hasPermission("axochat.me")) {
            val message = plugin.languageManager.getMessage(player, "no-permission")!!
            sendMiniMessage(player, message)
            return true
        }

        if (args.isEmpty()) {
            val usage = plugin.languageManager.getMessage(player, "commands.me.usage")!!
                .replace("%label%", label)
            sendMiniMessage(player, usage)
            return true
        }

        // Tags typed by the player are escaped so they show as literal text, and emoji parsing
        // runs afterwards so its output is not escaped.
        val action = plugin.emojiManager.parseEmojis(player, miniMessage.escapeTags(args.joinToString(" ")))
        broadcastParsed("commands.me.format") {
            replace("%player%", player.name).replace("%action%", action)
        }
        return true
    }

    fun executeRoll(sender: CommandSender, args: Array<out String>): Boolean {
        val player = requirePlayer(sender) ?: return true
        if (!player.hasPermission("axochat.roll")) {
            val message = plugin.languageManager.getMessage(player, "no-permission")!!
            sendMiniMessage(player, message)
            return true
        }

        // With no argument the roll is out of 100.
        var max = 100
        if (args.isNotEmpty()) {
            try {
                max = args[0].toInt()
            } catch (_: NumberFormatException) {
                val message = plugin.languageManager.getMessage(player, "commands.roll.invalid-number")!!
                sendMiniMessage(player, message)
                return true
            }
            // Random.nextInt requires a positive bound
            if (max <= 0) {
                val message = plugin.languageManager.getMessage(player, "commands.roll.invalid-number")!!
                sendMiniMessage(player, message)
                return true
            }
        }

        // nextInt(max) yields 0 to max-1, so adding 1 gives 1 to max; for max 6 a draw of 5 shows
        // as 6.
        val result = random.nextInt(max) + 1
        broadcastParsed("commands.roll.format") {
            replace("%player%", player.name)
                .replace("%result%", result.toString())
                .replace("%max%", max.toString())
        }
        return true
    }

    private fun requirePlayer(sender: CommandSender): Player? {
        if (sender is Player) {
            return sender
        }
        val message = plugin.languageManager.getMessage(sender, "player-only")!!
        Text.send(sender, message)
        return null
    }

    private fun sendMiniMessage(player: Player, raw: String) {
        val component = miniMessage.deserialize(raw)
        Text.send(player, component)
    }

    /**
     * The replacement lambda runs once per recipient plus once for the console, because each gets
     * its own language template.
     */
    private fun broadcastParsed(path: String, replacement: String.() -> String) {
        plugin.server.onlinePlayers.forEach { recipient ->
            val message = plugin.languageManager.getMessage(recipient, path)!!
                .replacement()
            val component = MessageParser.parse(plugin, recipient, message)
            Text.send(recipient, component)
        }

        // The console uses the lookup without a recipient and the parse overload without a player.
        val consoleMessage = plugin.languageManager.getMessage(path)!!
            .replacement()
        val component = MessageParser.parse(plugin, consoleMessage)
        Text.send(plugin.server.consoleSender, component)
    }
}
