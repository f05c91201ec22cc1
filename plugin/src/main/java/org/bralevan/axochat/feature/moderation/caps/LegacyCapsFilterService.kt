package org.bralevan.axochat.feature.moderation.caps

import org.bralevan.axochat.AxoChat
import org.bukkit.entity.Player

/**
 * Decides whether a chat message is mostly capitals. Players with the bypass permission and
 * messages shorter than the configured minimum length are skipped.
 */
public class LegacyCapsFilterService(private val plugin: AxoChat) {

    public fun shouldCancel(player: Player, message: String): Boolean {
        if (player.hasPermission("axochat.caps.bypass")) {
            return false
        }
        val config = plugin.configManager.getConfig()
        val minLength = config.getInt("filters.caps.min-length", 5)
        if (message.length < minLength) {
            return false
        }

        val upperCount = message.chars().filter { Character.isUpperCase(it) }.count()
        // The length includes spaces and symbols, so "HELLO world" gives 5/11, about 45%, which is
        // below the default of 60.
        val percentage = (upperCount.toDouble() / message.length) * 100.0
        return percentage >= config.getInt("filters.caps.max-percentage", 60)
    }
}
