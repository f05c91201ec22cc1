/*
 * Handles the games command: execute checks that the games module is enabled, then dispatches on
 * the first argument to start or stop a game through the module's game manager, and falls back to
 * a clickable help listing. complete supplies tab suggestions for the subcommand and, after start,
 * for game names. Replies are looked up per sender by path through the language manager. They are
 * rendered by MessageParser, except the start success line, which fills its %game% placeholder and
 * goes through MiniMessage directly.
 */
package org.bralevan.axochat.feature.games

import java.util.Collections
import java.util.Locale

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.games.GamesModule
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Holds only the plugin and fixed data, so one instance can serve every call; the games module is
 * fetched again on each call rather than stored.
 */
class GamesCommandService(private val plugin: AxoChat) {
    private val miniMessage = MiniMessage.miniMessage()
    /**
     * Tab completion filters this list without sorting, so this order is the order players see.
     */
    private val subcommands = listOf("start", "stop")

    fun execute(sender: CommandSender, args: Array<String>): Boolean {
        val moduleManager = plugin.moduleManager
        if (!moduleManager.isModuleEnabled("games")) {
            sendParsed(sender, "commands.games.module-disabled")
            return true
        }

        // The cast assumes the module registered as games is a GamesModule; it runs only after the
        // enabled check above.
        val gamesModule = moduleManager.getModule("games") as GamesModule
        val gameManager = gamesModule.gameManager

        if (args.isEmpty()) {
            sendHelp(sender)
            return true
        }

        // Matching ignores case, so START or Start both reach the start branch.
        when (args[0].lowercase(Locale.getDefault())) {
            "start" -> {
                if (!sender.hasPermission("axochat.games.start")) {
                    sendParsed(sender, "no-permission")
                    return true
                }
                if (args.size < 2) {
                    sendParsed(sender, "commands.games.usage-start")
                    return true
                }
                // Only one game may run at a time, so a second start is refused before startGame
                // is reached.
                if (gameManager.getCurrentGame() != null) {
                    sendParsed(sender, "commands.games.already-running")
                    return true
                }
                // The name is passed exactly as typed, and on success the same text replaces
                // %game% in the reply.
                if (gameManager.startGame(args[1])) {
                    val message = plugin.languageManager
                        .getMessage(sender, "commands.games.start-success")!!
                        .replace("%game%", args[1])
                    Text.send(sender, miniMessage.deserialize(message))
                } else {
                    sendParsed(sender, "commands.games.start-fail")
                }
            }

            "stop" -> {
                if (!sender.hasPermission("axochat.games.stop")) {
                    sendParsed(sender, "no-permission")
                    return true
                }
                if (gameManager.getCurrentGame() == null) {
                    sendParsed(sender, "commands.games.no-game-running")
                    return true
                }
                gameManager.stopCurrentGame()
                sendParsed(sender, "commands.games.stop-success")
            }

            else -> sendHelp(sender)
        }

        // Every path returns true, so the server never adds its own usage line; all feedback comes
        // from language messages.
        return true
    }

    fun complete(args: Array<String>): List<String> {
        if (args.size == 1) {
            val input = args[0].lowercase(Locale.getDefault())
            // Prefix match on the lowercased input: "st" gives start and stop, "sto" only stop,
            // and an empty argument gives both.
            return Collections.unmodifiableList(subcommands.filter { it.startsWith(input) })
        }
        if (args.size == 2 && args[0].equals("start", ignoreCase = true)) {
            // Unlike execute, completion returns nothing when the module is off instead of sending
            // a message.
            if (!plugin.moduleManager.isModuleEnabled("games")) return emptyList()
            val input = args[1].lowercase(Locale.getDefault())
            val gamesModule = plugin.moduleManager.getModule("games") as GamesModule
            return Collections.unmodifiableList(gamesModule.gameManager.getAvailableGames().filter { it.startsWith(input) })
        }
        return emptyList()
    }

    private fun sendHelp(sender: CommandSender) {
        // The header and two entries are joined by newlines. Hovering an entry shows its hover
        // text, and clicking it puts "/games start " (with a trailing space for the game name) or
        // "/games stop" into the chat box.
        val component = Component.empty()
            .append(MessageParser.parse(plugin, message(sender, "commands.games.help-header") + "\n"))
            .append(
                MessageParser.parse(plugin, message(sender, "commands.games.help-start") + "\n")
                    .hoverEvent(HoverEvent.showText(MessageParser.parse(plugin, message(sender, "commands.games.hover-start"))))
                    .clickEvent(ClickEvent.suggestCommand("/games start "))
            )
            .append(
                MessageParser.parse(plugin, message(sender, "commands.games.help-stop"))
                    .hoverEvent(HoverEvent.showText(MessageParser.parse(plugin, message(sender, "commands.games.hover-stop"))))
                    .clickEvent(ClickEvent.suggestCommand("/games stop"))
            )

        Text.send(sender, component)
    }

    private fun sendParsed(sender: CommandSender, path: String) {
        val raw = message(sender, path)
        // The sender is passed as a Player only when it is one, so console senders get the message
        // parsed with no player context.
        Text.send(sender, MessageParser.parse(plugin, sender as? Player, raw))
    }

    /**
     * The !! turns a missing language entry into a NullPointerException rather than an empty
     * reply.
     */
    private fun message(sender: CommandSender, path: String): String =
        plugin.languageManager.getMessage(sender, path)!!
}
