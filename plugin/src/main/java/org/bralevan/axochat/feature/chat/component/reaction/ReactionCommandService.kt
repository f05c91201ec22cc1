/*
 * Implements the /react command and its tab completion. execute checks in turn that the sender is
 * a player, holds "axochat.react" and gave an argument, then hands the last argument to the
 * reaction manager and shows any text it returns as MiniMessage; complete offers matching reaction
 * keys.
 */
package org.bralevan.axochat.feature.chat.component.reaction

import java.util.Locale
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object ReactionCommandService {
    private val miniMessage: MiniMessage = MiniMessage.miniMessage()

    @JvmStatic
    fun execute(
        plugin: AxoChat,
        sender: CommandSender,
        args: Array<String>,
    ): Boolean {
        // Every path returns true, so Bukkit never prints the command's usage text.
        val player = sender as? Player
        if (player == null) {
            Text.send(sender, plugin.languageManager.getMessage(sender, "player-only")!!)
            return true
        }

        if (!player.hasPermission("axochat.react")) {
            sendLocalized(player, plugin, "commands.react.no-permission")
            return true
        }

        if (args.isEmpty()) {
            sendLocalized(player, plugin, "commands.react.usage")
            return true
        }

        // Only the last argument counts, so "/react a like" reacts with "like"; the null second
        // argument is passed through as given.
        val result = plugin.reactionManager.react(player, null, args.last())
        if (result != null) {
            Text.send(player, miniMessage.deserialize(result))
        }
        return true
    }

    @JvmStatic
    fun complete(
        plugin: AxoChat,
        sender: CommandSender,
        args: Array<String>,
    ): List<String> {
        // Suggestions come only for a player typing the first argument, filtered by
        // case-insensitive prefix and sorted, so "Fi" offers "fire".
        if (sender !is Player || args.size != 1) {
            return emptyList()
        }

        val prefix = args[0].lowercase(Locale.ROOT)
        return plugin.reactionManager.getReactionKeys()
            .filter { it!!.lowercase(Locale.ROOT).startsWith(prefix) }
            .sorted()
    }

    private fun sendLocalized(
        player: Player,
        plugin: AxoChat,
        path: String,
    ) {
        Text.send(player, miniMessage.deserialize(plugin.languageManager.getMessage(player, path)!!))
    }
}
