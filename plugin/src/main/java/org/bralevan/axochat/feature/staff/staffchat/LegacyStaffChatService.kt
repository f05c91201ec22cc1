package org.bralevan.axochat.feature.staff.staffchat

import org.bukkit.entity.Player

class LegacyStaffChatService {

    /**
     * A message starting with "#", or any message while the player has staff chat toggled, is
     * consumed for staff chat. The "#" prefix is stripped and the text trimmed; a message left
     * empty is consumed with no text, so it is dropped silently. A player without
     * axochat.staffchat always passes.
     */
    fun evaluate(player: Player, message: String?, toggled: Boolean): StaffChatDecision {
        if (!player.hasPermission("axochat.staffchat")) {
            return StaffChatDecision.pass()
        }
        val prefixed = message != null && message.startsWith(STAFF_PREFIX)
        if (!toggled && !prefixed) {
            return StaffChatDecision.pass()
        }

        val rawMessage = message ?: ""
        val finalMessage = if (prefixed) rawMessage.substring(STAFF_PREFIX.length).trim() else rawMessage.trim()
        return StaffChatDecision.consume(finalMessage.ifEmpty { null })
    }

    private companion object {
        const val STAFF_PREFIX = "#"
    }
}
