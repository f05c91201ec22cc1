/*
 * Immutable result telling a staff-chat caller either to let a chat message pass or to consume it,
 * with an optional message.
 */
package org.bralevan.axochat.feature.staff.staffchat

class StaffChatDecision private constructor(
    val isConsumed: Boolean,
    val message: String?
) {
    companion object {
        @JvmStatic
        fun pass(): StaffChatDecision = StaffChatDecision(false, null)

        @JvmStatic
        fun consume(message: String?): StaffChatDecision = StaffChatDecision(true, message)
    }
}
