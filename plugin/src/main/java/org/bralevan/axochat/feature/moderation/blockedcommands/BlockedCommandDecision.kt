/*
 * Immutable outcome of a blocked-command check: either allow, which carries nothing, or block,
 * which carries an optional warning, an optional staff notice and console commands. The private
 * constructor means instances come only from the two factories.
 */
package org.bralevan.axochat.feature.moderation.blockedcommands

public class BlockedCommandDecision private constructor(
    @get:JvmName("isCancelled")
    public val cancelled: Boolean,
    public val warning: String?,
    public val notifyMessage: String?,
    public val runCommands: List<String>,
) {
    public companion object {
        @JvmStatic
        public fun allow(): BlockedCommandDecision =
            BlockedCommandDecision(false, null, null, emptyList())

        @JvmStatic
        public fun block(
            warning: String?,
            notifyMessage: String?,
            runCommands: List<String>,
        ): BlockedCommandDecision =
            BlockedCommandDecision(true, warning, notifyMessage, runCommands)
    }
}
