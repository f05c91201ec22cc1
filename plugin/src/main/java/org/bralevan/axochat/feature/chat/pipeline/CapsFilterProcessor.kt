/*
 * Pipeline stage "caps-filter", run at order 60, that cancels messages its LegacyCapsFilterService
 * rejects. The sender is warned with the localized "chat.caps-warning" text.
 */
package org.bralevan.axochat.feature.chat.pipeline

import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.feature.moderation.caps.LegacyCapsFilterService

class CapsFilterProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {

    private val service = LegacyCapsFilterService(plugin)
    private val miniMessage: MiniMessage = MiniMessage.miniMessage()

    override val id: String = "caps-filter"
    override val order: Int = 60

    override fun process(context: ChatPipelineContext): Boolean {
        // The service only answers yes or no, so the warning text comes from the language manager
        // rather than from the decision.
        if (!service.shouldCancel(context.player, context.message)) {
            return true
        }

        val warning = plugin.languageManager.getMessage(context.player, "chat.caps-warning")
        if (!warning.isNullOrBlank()) {
            // Unlike the other stages, the warning goes straight to MiniMessage instead of
            // MessageParser.parse.
            Text.send(context.player, miniMessage.deserialize(warning))
        }
        return false
    }
}
