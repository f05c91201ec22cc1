/*
 * Replaces a player's death message with a localized MiniMessage format, or with a built-in
 * default when none is found, after putting the player's name in place of %player_name%.
 */
package org.bralevan.axochat.feature.community.deathmessages

import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bukkit.event.entity.PlayerDeathEvent

class DeathMessageService(private val plugin: AxoChat) {
    fun apply(event: PlayerDeathEvent) {
        val player = event.entity
        val configuredFormat = plugin.languageManager.getMessage(
            player,
            "death.default",
            "<color:#ff5555>\u2620</color> <gray>%player_name% ha muerto.</gray>"
        )!!
        // The name is substituted into the raw text before deserialization, so the whole string is
        // parsed as one MiniMessage input.
        val component = MiniMessage.miniMessage().deserialize(
            configuredFormat.replace("%player_name%", player.name)
        )

        Text.setDeathMessage(event, component)
    }
}
