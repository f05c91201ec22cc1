/*
 * Sends the configured text to the player through Text.send, after MessageParser.parse resolves it
 * against the plugin and that same player.
 */
package org.bralevan.axochat.joins.actions

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.joins.Action
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.entity.Player

class MessageAction(
    private val plugin: AxoChat,
    private val message: String?,
) : Action {
    override fun execute(player: Player) {
        Text.send(player, MessageParser.parse(plugin, player, message))
    }
}
