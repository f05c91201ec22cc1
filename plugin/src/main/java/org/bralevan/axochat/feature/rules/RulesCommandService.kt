/*
 * Answers the rules command by reading a page of lines from the config and sending each one,
 * parsed, to the sender after a localized header. Missing permission or an empty page yields a
 * localized message instead, and every path returns true.
 */
package org.bralevan.axochat.feature.rules

import net.kyori.adventure.text.Component
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

class RulesCommandService(private val plugin: AxoChat) {

    fun execute(sender: CommandSender, args: Array<String>): Boolean {
        if (!sender.hasPermission("axochat.rules")) {
            Text.send(sender, parseForSender(sender, plugin.languageManager.getMessage(sender, "no-permission")!!))
            return true
        }

        // With no argument page "1" is shown; otherwise the first argument becomes part of the
        // config key, so "/rules 2" reads rules.pages.2.
        val page = args.firstOrNull() ?: "1"
        val lines = plugin.configManager.config.getStringList("rules.pages.$page")

        if (lines.isEmpty()) {
            Text.send(sender, MessageParser.parse(plugin, plugin.languageManager.getMessage(sender, "commands.rules.page-not-found")!!.replace("%page%", page)))
            return true
        }

        Text.send(sender, MessageParser.parse(plugin, plugin.languageManager.getMessage(sender, "commands.rules.header")!!.replace("%page%", page)))
        lines.forEach { line -> Text.send(sender, MessageParser.parse(plugin, line)) }
        return true
    }

    private fun parseForSender(sender: CommandSender, message: String): Component {
        val player = sender as? Player
        return MessageParser.parse(plugin, player, message)
    }
}
