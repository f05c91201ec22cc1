/*
 * Immutable result of the mute check: allow has no message, and block carries the message to show.
 * Instances come only from these factories.
 */
package org.bralevan.axochat.feature.moderation.mute

public class MuteChatDecision private constructor(
    @get:JvmName("isCancelled")
    public val cancelled: Boolean,
    public val message: String?,
) {
    public companion object {
        @JvmStatic
        public fun allow(): MuteChatDecision = MuteChatDecision(false, null)

        @JvmStatic
        public fun block(message: String?): MuteChatDecision =
            MuteChatDecision(true, message)
    }
}
