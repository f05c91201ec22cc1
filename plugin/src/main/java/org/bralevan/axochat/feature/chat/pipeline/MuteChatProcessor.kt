/*
 * Stops chat from players whose check the legacy mute-chat service cancels. If the check does not
 * cancel, the processor returns true and the text is untouched. If it cancels, an optional parsed
 * warning is sent and the processor returns false.
 */
package org.bralevan.axochat.feature.chat.pipeline

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.feature.moderation.mute.LegacyMuteChatService
import org.bralevan.axochat.manager.MessageParser

class MuteChatProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {
    private val service = LegacyMuteChatService(plugin)

    override val id: String = "mute-chat"
    override val order: Int = 40

    override fun process(context: ChatPipelineContext): Boolean {
        val decision = service.check(context.player)
        if (!decision.cancelled) {
            return true
        }

        val warningMessage = decision.message
        // A null or blank warning means the processor returns false without telling the player
        // anything.
        if (!warningMessage.isNullOrBlank()) {
            Text.send(
                context.player,
                MessageParser.parse(plugin, context.player, warningMessage)
            )
        }
        return false
    }
}
