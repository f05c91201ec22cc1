/*
 * Takes one chat message from raw text to delivery: first the FILTER stage, then the COMPONENT
 * stage, then parsing into an Adventure component, formatting, reactions, delivery to viewers, and
 * post-delivery side effects. A null from either pipeline stage drops the message without any
 * notice. The rendered component goes to viewers, while a plain-text rendering feeds reactions and
 * the post-delivery steps. The reaction service is shared with the delivery service, so the
 * reaction id registered here is the one delivery receives.
 */
package org.bralevan.axochat.feature.chat.pipeline

import java.util.UUID

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.feature.chat.component.reaction.ChatReactionService
import org.bralevan.axochat.feature.chat.delivery.ChatDeliveryService
import org.bralevan.axochat.feature.chat.format.ChatMessageFormatter
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Coordina el paso del mensaje por todas las etapas del pipeline de chat:
 * filtrado, formato, reacciones, entrega local, registro y propagacion.
 */
class ChatPipelineCoordinator(private val plugin: AxoChat) {

    private val chatMessageFormatter = ChatMessageFormatter(plugin)
    private val reactionService = ChatReactionService(plugin)
    private val deliveryService = ChatDeliveryService(reactionService, plugin)
    private val postDeliveryService = ChatPostDeliveryService(plugin)

    fun onQuit(playerId: UUID) {
        // If the pipeline service was never set up, processors get no quit callback.
        plugin.chatPipelineService?.onPlayerQuit(playerId)
    }

    fun processChat(
        player: Player?,
        rawMessage: String?,
        originalViewers: Collection<CommandSender>,
    ) {
        if (player == null || !player.isOnline) {
            return
        }

        // A null raw message is processed as an empty string rather than dropped.
        val incomingMessage = rawMessage ?: ""
        val pipeline = plugin.chatPipelineService
        if (pipeline == null) {
            plugin.logger.severe("El servicio de pipeline de chat no se ha inicializado; se descarta el mensaje.")
            return
        }

        // Null means a FILTER processor returned false. The message is then dropped before
        // anything is parsed or sent.
        val filteredMessage = pipeline.process(player, incomingMessage) ?: return

        // Componer todo el contenido antes de traducir el texto final.
        val componentizedMessage = pipeline.processComponents(player, filteredMessage) ?: return
        val parsedMessage = MessageParser.parseSanitizedChatMessage(plugin, player, componentizedMessage)
        // Formatting and hover/click data are stripped here, so reactions, network, games, bot and
        // log all see only the visible text.
        val plainMessage = PLAIN_TEXT.serialize(parsedMessage)
        var rendered = chatMessageFormatter.build(player, parsedMessage)

        reactionService.handleChatReaction(player, plainMessage)
        // Controls are appended only when an id is returned. A null id is still passed on to
        // delivery.
        val reactionId = reactionService.registerMessage(player, plainMessage)
        if (reactionId != null) {
            rendered = reactionService.appendReactionControls(rendered, reactionId)
        }

        deliveryService.deliver(player, originalViewers, rendered, reactionId)
        postDeliveryService.process(player, plainMessage)
    }

    private companion object {
        val PLAIN_TEXT: PlainTextComponentSerializer = PlainTextComponentSerializer.plainText()
    }
}
