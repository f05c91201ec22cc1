/*
 * Replaces the message with the text that MentionSupport.apply returns for the sender and always
 * returns true. Its order value of 130 is the highest among these processors.
 */
package org.bralevan.axochat.feature.chat.pipeline

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.utils.MentionSupport

class MentionsProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {
    override val id: String = "mentions"
    override val order: Int = 130
    override val stage: ChatPipelineStage = ChatPipelineStage.COMPONENT

    override fun process(context: ChatPipelineContext): Boolean {
        context.message = MentionSupport.apply(plugin, context.player, context.message).message()
        return true
    }
}
