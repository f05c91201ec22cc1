/*
 * Pipeline stage "anti-spam", run first at order 10, that hands each message to a
 * LegacyAntiSpamService owned by this processor. A cancelled decision returns false, and the
 * sender gets the decision's message if one is set. Quit events are passed on to the same service.
 */
package org.bralevan.axochat.feature.chat.pipeline

import java.util.UUID

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.feature.moderation.antispam.LegacyAntiSpamService
import org.bralevan.axochat.manager.MessageParser

class AntiSpamProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {

    private val service = LegacyAntiSpamService(plugin)

    override val id: String = "anti-spam"
    override val order: Int = 10

    override fun process(context: ChatPipelineContext): Boolean {
        val decision = service.checkChat(context.player, context.message)
        if (!decision.isCancelled) {
            return true
        }

        val msg = decision.message
        // A null or blank decision message blocks the message silently.
        if (msg != null && msg.isNotBlank()) {
            Text.send(context.player, MessageParser.parse(plugin, context.player, msg))
        }
        return false
    }

    /**
     * Forwards the leaving player's id to the service, because this processor keeps no state of
     * its own.
     */
    override fun onPlayerQuit(playerId: UUID) {
        service.onPlayerQuit(playerId)
    }
}
