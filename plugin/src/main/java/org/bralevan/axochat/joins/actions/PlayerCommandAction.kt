/*
 * Makes the triggering player the sender of the configured command, so their permissions apply,
 * after every %player_name% becomes their own name.
 */
package org.bralevan.axochat.joins.actions

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.joins.Action
import org.bukkit.entity.Player

class PlayerCommandAction(
    private val plugin: AxoChat,
    private val command: String?,
) : Action {
    override fun execute(player: Player) {
        plugin.server.dispatchCommand(
            player,
            command!!.replace("%player_name%", player.name),
        )
    }
}
