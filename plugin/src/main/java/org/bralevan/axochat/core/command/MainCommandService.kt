/*
 * Handles the admin root command by checking the admin permission, then dispatching on the first
 * argument to a full reload, a games-only reload, a module snapshot, the version line or help, and
 * suggests the same words for tab completion. Each reply is a language message looked up for the
 * sender, parsed as MiniMessage and sent through Text. The games reload reaches into the games
 * module's game manager, so it runs only while that module is enabled.
 */
package org.bralevan.axochat.core.command

import java.util.Collections
import java.util.Locale

import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.games.GamesModule
import org.bukkit.command.CommandSender

/**
 * Comando administrativo principal: ayuda, recarga, módulos y versión.
 */
class MainCommandService(private val plugin: AxoChat) {
    /**
     * One parser is shared by every reply, because the language messages are MiniMessage markup.
     */
    private val miniMessage: MiniMessage = MiniMessage.miniMessage()

    /**
     * These are the candidates for the first argument in complete; matching is by prefix, so "re"
     * yields only "reload".
     */
    private val rootSubcommands = listOf("reload", "modules", "version", "help")

    /**
     * Returns true on every path, including a denied permission or an unknown subcommand, which
     * falls back to help.
     */
    fun execute(sender: CommandSender, args: Array<String>): Boolean {
        // The permission check comes before any parsing, so a sender without axochat.admin does
        // not even get the help text.
        if (!sender.hasPermission("axochat.admin")) {
            sendMini(sender, "no-permission")
            return true
        }
        // The empty case must be handled here because the branches below read args[0].
        if (args.isEmpty() || args[0].equals("help", ignoreCase = true)) {
            sendHelp(sender)
            return true
        }
        when {
            args[0].equals("reload", ignoreCase = true) -> {
                // Only a second argument of "games" narrows the reload; "reload foo" falls through
                // to the full plugin reload.
                if (args.size > 1 && args[1].equals("games", ignoreCase = true)) {
                    if (plugin.moduleManager.isModuleEnabled("games")) {
                        plugin.configManager.reloadGamesConfig()
                        val module = plugin.moduleManager.getModule("games") as GamesModule
                        // This runs after reloadGamesConfig, so the game list is loaded from the
                        // freshly read games config.
                        module.gameManager.loadAvailableGames()
                        sendMini(sender, "commands.games.reload-success")
                    } else {
                        sendMini(sender, "commands.games.module-disabled")
                    }
                    // Returning here keeps the full reload below from also running after a
                    // games-only reload.
                    return true
                }
                plugin.reloadPluginState()
                sendMini(sender, "reloaded")
            }
            args[0].equals("modules", ignoreCase = true) -> plugin.diagnosticsService.sendModuleSnapshot(sender)
            args[0].equals("version", ignoreCase = true) -> {
                // The %version% placeholder is replaced in the raw string before MiniMessage
                // parsing; a null message makes the !! throw.
                val message = plugin.languageManager.getMessage(sender, "commands.main.version")!!
                    .replace("%version%", plugin.description.version)
                Text.send(sender, miniMessage.deserialize(message))
            }
            else -> sendHelp(sender)
        }
        return true
    }

    /**
     * The last element of args is the word being typed, so "reload ga" arrives with size 2.
     */
    fun complete(sender: CommandSender, args: Array<String>): List<String> {
        if (args.size == 1) {
            // The input is lowercased so "RE" still matches, since every candidate is lowercase.
            val current = args[0].lowercase(Locale.getDefault())
            return Collections.unmodifiableList(rootSubcommands.filter { it.startsWith(current) })
        }
        if (args.size == 2 && args[0].equals("reload", ignoreCase = true)) {
            val current = args[1].lowercase(Locale.getDefault())
            return Collections.unmodifiableList(listOf("games").filter { it.startsWith(current) })
        }
        // Any other argument position gets no suggestions.
        return emptyList()
    }

    private fun sendHelp(sender: CommandSender) {
        sendMini(sender, "commands.main.help-header")
        sendMini(sender, "commands.main.help-reload")
        sendMini(sender, "commands.main.help-reload-games")
        sendMini(sender, "commands.main.help-modules")
        sendMini(sender, "commands.main.help-version")
    }

    /**
     * A missing language key makes the !! throw NullPointerException instead of sending anything.
     */
    private fun sendMini(sender: CommandSender, path: String) {
        val message = plugin.languageManager.getMessage(sender, path)!!
        Text.send(sender, miniMessage.deserialize(message))
    }
}
