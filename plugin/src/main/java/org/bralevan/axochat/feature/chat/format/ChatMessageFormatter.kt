/*
 * Builds the final chat line by pairing a player name component, with an optional hover, and a
 * message component, then passing both with a format string to MessageParser.parseChatFormat.
 * build looks up the player's format and wraps an already built message in a constant provider.
 * buildWithFormat takes the format directly and calls the provider only after the name component
 * is ready.
 */
package org.bralevan.axochat.feature.chat.format

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.HoverEvent

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.entity.Player

class ChatMessageFormatter(private val plugin: AxoChat) {

    fun build(player: Player, messageComponent: Component): Component {
        val chatFormat = plugin.chatFormatManager.resolveFormat(player)
        return buildWithFormat(player, chatFormat) { messageComponent }
    }

    fun buildWithFormat(
        player: Player,
        chatFormat: String?,
        messageProvider: () -> Component
    ): Component {
        val playerNameComponent = buildPlayerNameComponentWithHover(player)
        val messageComponent = messageProvider()

        return MessageParser.parseChatFormat(
            plugin,
            player,
            chatFormat,
            playerNameComponent,
            messageComponent
        )
    }

    private fun buildPlayerNameComponentWithHover(player: Player): Component {
        var playerNameComponent = buildPlayerNameComponent(player)
        // A missing hover service or a null result both become an empty component.
        val hoverComponent = plugin.hoverChatService?.build(player) ?: Component.empty()

        // The hover is attached only if the built component differs from Component.empty() and the
        // player has the axochat.hover permission.
        if (hoverComponent != Component.empty() && player.hasPermission("axochat.hover")) {
            playerNameComponent = playerNameComponent.hoverEvent(HoverEvent.showText(hoverComponent))
        }

        return playerNameComponent
    }

    private fun buildPlayerNameComponent(player: Player): Component {
        val displayName = Text.getPlayerDisplayName(player)
        // A blank display name falls back to the account name as plain text; otherwise the display
        // name is parsed for this player the same way as a chat message.
        return if (displayName.isBlank()) {
            Component.text(player.name)
        } else {
            MessageParser.parseChatMessage(plugin, player, displayName)!!
        }
    }
}
