/*
 * Handles a chat message from start to finish: it reduces the component to plain text, lets the
 * reaction service react to that text, formats the line with the player's resolved chat format and
 * delivers it to the viewers. The formatter, the reaction service and the delivery service are
 * created here, and delivery is given this same reaction service, so last-seen records go to the
 * instance that registered the message ids.
 */
package org.bralevan.axochat.feature.chat.format

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.feature.chat.component.reaction.ChatReactionService
import org.bralevan.axochat.feature.chat.delivery.ChatDeliveryService
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

class ChatFormatCompatibilityService(private val plugin: AxoChat) {
    private val formatter = ChatMessageFormatter(plugin)
    private val reactionService = ChatReactionService(plugin)
    private val deliveryService = ChatDeliveryService(reactionService, plugin)
    private val plainText = PlainTextComponentSerializer.plainText()

    fun process(
        player: Player,
        originalMessageComponent: Component,
        viewers: Collection<CommandSender>
    ) {
        val rawMessage = plainText.serialize(originalMessageComponent)
        // A component equal to a plain text component of its own text counts as unformatted and is
        // parsed again from the raw text; anything with style or children is kept as is. For
        // example, Component.text("hi") is parsed again, while a bold "hi" is kept.
        val hasPreformattedMessage = originalMessageComponent != Component.text(rawMessage)

        // This runs on every message whatever the module state; only id registration below depends
        // on the chat-reactions module.
        reactionService.handleChatReaction(player, rawMessage)

        val chatFormat = plugin.chatFormatManager.resolveFormat(player)
        // The provider lambda is only called inside buildWithFormat, after the player name
        // component has been built.
        val finalMessage = formatter.buildWithFormat(
            player = player,
            chatFormat = chatFormat,
            messageProvider = {
                if (hasPreformattedMessage) {
                    originalMessageComponent
                } else {
                    MessageParser.parseChatMessage(plugin, player, rawMessage)!!
                }
            }
        )

        // A null module manager or a disabled module gives a null id, so delivery records no
        // last-seen entries.
        val messageId = if (plugin.moduleManager?.isModuleEnabled("chat-reactions") == true) {
            reactionService.registerMessage(player, rawMessage)
        } else {
            null
        }

        // Viewers are used exactly as passed; no recipient filter is applied on this path.
        deliveryService.deliverToViewers(viewers, finalMessage, messageId)
    }
}
