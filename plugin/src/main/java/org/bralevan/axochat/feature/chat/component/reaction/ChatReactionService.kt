/*
 * Gates chat reactions behind the "chat-reactions" module flag and forwards work to the plugin's
 * reaction manager and chat message registry. Only handleChatReaction and registerMessage check
 * the flag; rememberLastSeen and appendReactionControls forward every call.
 */
package org.bralevan.axochat.feature.chat.component.reaction

import net.kyori.adventure.text.Component
import org.bralevan.axochat.AxoChat
import org.bukkit.entity.Player

class ChatReactionService(
    private val plugin: AxoChat,
) {
    fun handleChatReaction(
        player: Player,
        rawMessage: String,
    ) {
        if (!isEnabled()) return
        plugin.reactionManager.handleChatReaction(player, rawMessage)
    }

    fun registerMessage(
        player: Player,
        preview: String,
    ): String? {
        if (!isEnabled()) return null
        return plugin.chatMessageRegistry.register(player.uniqueId, preview)
    }

    fun rememberLastSeen(
        viewer: Player,
        messageId: String,
    ) {
        plugin.chatMessageRegistry.rememberLastSeen(viewer.uniqueId, messageId)
    }

    fun appendReactionControls(
        message: Component,
        messageId: String,
    ): Component {
        return plugin.reactionManager.appendReactionControls(message, messageId)
    }

    private fun isEnabled(): Boolean {
        // A null module manager counts as disabled, because null == true is false.
        return plugin.moduleManager?.isModuleEnabled("chat-reactions") == true
    }
}
