/*
 * Plays a configured sound at the player's location with fixed volume and pitch, resolving the
 * name against the sound registry on every execute. A blank or unknown name logs a warning and
 * plays nothing.
 */
package org.bralevan.axochat.joins.actions

import java.util.Locale

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.joins.Action
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.entity.Player

class SoundAction(
    private val plugin: AxoChat,
    sound: String?,
    private val volume: Float,
    private val pitch: Float,
) : Action {
    private val sound = sound?.trim() ?: ""

    override fun execute(player: Player) {
        val resolvedSound = resolveSound(sound)
        if (resolvedSound == null) {
            plugin.logger.warning("[Joins] Invalid sound: $sound")
            return
        }
        player.playSound(player.location, resolvedSound, volume, pitch)
    }

    private fun resolveSound(soundName: String?): Sound? {
        if (soundName.isNullOrBlank()) return null
        val normalized = soundName.trim().lowercase(Locale.ROOT)
        // "minecraft:entity.player.levelup" and "ENTITY.PLAYER.LEVELUP" both match here;
        // "ENTITY_PLAYER_LEVELUP" parses as a key but finds no sound, so it reaches the fallback
        // below.
        NamespacedKey.fromString(normalized)?.let { key ->
            Registry.SOUNDS.get(key)?.let { return it }
        }
        // Fall back to the sound whose key reads the same with its dots as underscores
        return Registry.SOUNDS.firstOrNull { it.key.key.replace('.', '_') == normalized }
    }
}
