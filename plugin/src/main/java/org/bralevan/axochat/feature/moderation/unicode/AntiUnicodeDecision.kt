/*
 * Immutable result of the anti-unicode check, built only through allow (not cancelled, no message)
 * or block (cancelled, optional message).
 */
package org.bralevan.axochat.feature.moderation.unicode

class AntiUnicodeDecision private constructor(
    val isCancelled: Boolean,
    val message: String?
) {

    companion object {

        @JvmStatic
        fun allow(): AntiUnicodeDecision {
            return AntiUnicodeDecision(false, null)
        }

        @JvmStatic
        fun block(message: String?): AntiUnicodeDecision {
            return AntiUnicodeDecision(true, message)
        }
    }
}
