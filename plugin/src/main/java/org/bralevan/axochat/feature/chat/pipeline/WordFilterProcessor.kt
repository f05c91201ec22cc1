/*
 * Runs the message through the legacy word filter. A cancelled result warns the player with the
 * localized chat.banned-word text and returns false. Otherwise the filtered text replaces the
 * message.
 */
package org.bralevan.axochat.feature.chat.pipeline

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.feature.moderation.words.LegacyWordFilterService
import org.bralevan.axochat.manager.MessageParser

class WordFilterProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {
    private val service = LegacyWordFilterService(plugin)

    override val id: String = "word-filter"
    override val order: Int = 70

    override fun process(context: ChatPipelineContext): Boolean {
        val decision = service.filter(context.player, context.message)
        if (decision.isCancelled) {
            val warningMessage = plugin.languageManager.getMessage(context.player, "chat.banned-word")
            // A missing or blank language entry skips the warning, but the processor still returns
            // false.
            if (!warningMessage.isNullOrBlank()) {
                Text.send(
                    context.player,
                    MessageParser.parse(plugin, context.player, warningMessage)
                )
            }
            return false
        }

        // Anything that reads the context afterwards sees the filtered text, not the original.
        context.message = decision.message
        return true
    }
}
