/*
 * Replaces the message with MessageParser.sanitize's result for the sender and always returns
 * true. Its order value of 100 is below the item placeholder's 110 and the mentions processor's
 * 130.
 */
package org.bralevan.axochat.feature.chat.pipeline

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.manager.MessageParser

class MessageSanitizerProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {
    override val id: String = "message-sanitizer"
    override val order: Int = 100
    override val stage: ChatPipelineStage = ChatPipelineStage.COMPONENT

    override fun process(context: ChatPipelineContext): Boolean {
        context.message = MessageParser.sanitize(plugin, context.player, context.message)
        return true
    }
}
