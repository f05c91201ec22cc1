/*
 * Result of an anti-spam check: allow() carries no message, while block() cancels and carries the
 * warning text.
 */
package org.bralevan.axochat.feature.moderation.antispam

class AntiSpamDecision private constructor(
    val isCancelled: Boolean,
    val message: String?
) {
    companion object {
        @JvmStatic
        fun allow(): AntiSpamDecision {
            return AntiSpamDecision(false, null)
        }

        @JvmStatic
        fun block(message: String?): AntiSpamDecision {
            return AntiSpamDecision(true, message)
        }
    }
}
