/*
 * Runs the configured command as the server console, replacing every %player_name% with the
 * triggering player's name before dispatching it.
 */
package org.bralevan.axochat.joins.actions

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.joins.Action
import org.bukkit.entity.Player

class ConsoleCommandAction(
    private val plugin: AxoChat,
    private val command: String?,
) : Action {
    override fun execute(player: Player) {
        // A null command throws NullPointerException here.
        plugin.server.dispatchCommand(
            plugin.server.consoleSender,
            command!!.replace("%player_name%", player.name),
        )
    }
}
