/*
 * Decides whether the global chat mute blocks a player's message, reading the mute-chat.muted flag
 * from config on every call. Players with the bypass permission always pass, and blocked players
 * receive the configured format message.
 */
package org.bralevan.axochat.feature.moderation.mute

import org.bralevan.axochat.AxoChat
import org.bukkit.entity.Player

public class LegacyMuteChatService(private val plugin: AxoChat) {

    public fun check(player: Player): MuteChatDecision {
        val config = plugin.configManager.getConfig()
        val muted = config.getBoolean("mute-chat.muted", false)
        if (muted && !player.hasPermission("axochat.mutechat.bypass")) {
            return MuteChatDecision.block(
                config.getString(
                    "mute-chat.format",
                    "<red>El chat global ha sido silenciado por un administrador.</red>",
                ),
            )
        }
        return MuteChatDecision.allow()
    }
}
