/*
 * Broadcasts the configured text through Text.broadcast; the player passed to execute only feeds
 * MessageParser.parse and is not handed to the send call.
 */
package org.bralevan.axochat.joins.actions

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.joins.Action
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.entity.Player

class BroadcastAction(
    private val plugin: AxoChat,
    private val message: String?,
) : Action {
    override fun execute(player: Player) {
        Text.broadcast(MessageParser.parse(plugin, player, message))
    }
}
