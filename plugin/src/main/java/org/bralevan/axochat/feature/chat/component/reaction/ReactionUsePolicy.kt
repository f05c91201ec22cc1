/*
 * Decides whether a player may show a reaction and, if so, hands the display task to the plugin's
 * scheduler adapter. A disabled system, a missing definition or a missing permission returns a
 * colored message for the caller to show. A restricted player or an active cooldown returns null
 * without showing anything, and these cases are logged only when debug is on. The cooldown is a
 * last-use timestamp kept in the player's persistent data under the plugin's reaction cooldown
 * key.
 */
package org.bralevan.axochat.feature.chat.component.reaction

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.reaction.ReactionDefinition
import org.bukkit.entity.Player
import org.bukkit.persistence.PersistentDataType
import org.bukkit.potion.PotionEffectType

class ReactionUsePolicy(
    private val plugin: AxoChat
) {
    /**
     * Null means either the reaction was scheduled or it was skipped on purpose, so callers cannot
     * tell those two cases apart.
     */
    fun attempt(
        player: Player?,
        definition: ReactionDefinition?,
        enabled: Boolean,
        cooldownMillis: Long,
        debugEnabled: Boolean,
        display: Runnable
    ): String? {
        if (!enabled) {
            return "<red>El sistema de reacciones esta desactivado.</red>"
        }

        if (definition == null) {
            return "<red>No existe una reaccion valida para mostrar.</red>"
        }

        player!!

        if (!player.hasPermission(definition.permission!!)) {
            return "<red>No tienes permiso para usar esa reaccion.</red>"
        }

        // This runs before the cooldown check, so a hidden or spectating player's attempt does not
        // start a cooldown.
        if (isRestricted(player)) {
            debug(debugEnabled, "Reaccion omitida para ${player.name} por estado restringido.")
            return null
        }

        val now = System.currentTimeMillis()
        // A cooldown of zero or less turns the check off; the bypass permission skips both the
        // read and the write, so those players' timestamp is never updated.
        if (cooldownMillis > 0 && !player.hasPermission("axochat.reaction.bypasscooldown")) {
            val cooldownKey = plugin.reactionCooldownKey
            val lastUse = player.persistentDataContainer.getOrDefault(cooldownKey, PersistentDataType.LONG, 0L)
            // Example: lastUse 10000 and cooldown 3000 give 13000, so a use at now 12000 is
            // blocked and one at 13000 passes; with no stored value the default of 0 lets the
            // first use through.
            if (lastUse + cooldownMillis > now) {
                debug(debugEnabled, "Cooldown activo para ${player.name}.")
                return null
            }

            // The timestamp is written before the display is scheduled, so the cooldown starts
            // even if the task runs later.
            player.persistentDataContainer.set(cooldownKey, PersistentDataType.LONG, now)
        }

        plugin.schedulerAdapter.runAt(player, display)
        return null
    }

    private fun isRestricted(player: Player): Boolean {
        // The game mode is matched by its enum name instead of by constant.
        return player.gameMode.name.equals("SPECTATOR", ignoreCase = true)
            || player.isInvisible
            || player.hasPotionEffect(PotionEffectType.INVISIBILITY)
    }

    private fun debug(enabled: Boolean, message: String) {
        if (enabled) {
            plugin.logger.info("[AxoChat Reactions Debug] $message")
        }
    }
}
