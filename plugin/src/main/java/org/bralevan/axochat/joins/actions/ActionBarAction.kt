/*
 * Sends one player an action-bar message, built on each execute by running the configured text
 * through MessageParser.parse with the plugin and that player.
 */
package org.bralevan.axochat.joins.actions

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.joins.Action
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.entity.Player

class ActionBarAction(
    private val plugin: AxoChat,
    private val message: String?,
) : Action {
    override fun execute(player: Player) {
        Text.sendActionBar(player, MessageParser.parse(plugin, player, message))
    }
}
