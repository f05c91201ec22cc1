/*
 * Result of the word filter: allow carries the message to use, possibly rewritten, while cancel
 * marks it cancelled with an empty message.
 */
package org.bralevan.axochat.feature.moderation.words

class LegacyWordFilterDecision private constructor(
    val isCancelled: Boolean,
    val message: String
) {

    companion object {

        @JvmStatic
        fun allow(message: String): LegacyWordFilterDecision {
            return LegacyWordFilterDecision(false, message)
        }

        @JvmStatic
        fun cancel(): LegacyWordFilterDecision {
            return LegacyWordFilterDecision(true, "")
        }
    }
}
