/*
 * Shows the player a title and subtitle, each parsed separately by MessageParser.parse for that
 * plugin and player, with the fade-in, stay and fade-out values passed to Text.sendTitle
 * unchanged.
 */
package org.bralevan.axochat.joins.actions

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.joins.Action
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.entity.Player

class TitleAction(
    private val plugin: AxoChat,
    private val title: String?,
    private val subtitle: String?,
    private val fadeIn: Int,
    private val stay: Int,
    private val fadeOut: Int,
) : Action {
    override fun execute(player: Player) {
        Text.sendTitle(
            player,
            MessageParser.parse(plugin, player, title),
            MessageParser.parse(plugin, player, subtitle),
            fadeIn,
            stay,
            fadeOut,
        )
    }
}
