/*
 * Pipeline stage "anti-unicode", run at order 20, that asks its own LegacyAntiUnicodeService to
 * judge each message. A cancelled decision returns false and, when present, its message is parsed
 * and shown to the sender.
 */
package org.bralevan.axochat.feature.chat.pipeline

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.feature.moderation.unicode.LegacyAntiUnicodeService
import org.bralevan.axochat.manager.MessageParser

class AntiUnicodeProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {

    private val service = LegacyAntiUnicodeService(plugin)

    override val id: String = "anti-unicode"
    override val order: Int = 20

    override fun process(context: ChatPipelineContext): Boolean {
        // The service gets both player and text, so the decision can depend on the player.
        val decision = service.check(context.player, context.message)
        if (!decision.isCancelled) {
            return true
        }

        val msg = decision.message
        // A null or blank message still blocks, just without notice.
        if (msg != null && msg.isNotBlank()) {
            Text.send(context.player, MessageParser.parse(plugin, context.player, msg))
        }
        return false
    }
}
