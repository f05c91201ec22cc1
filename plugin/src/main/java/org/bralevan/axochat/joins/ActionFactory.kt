/*
 * Turns one configured action line into an Action chosen by its leading bracketed tag. The tag is
 * matched case-insensitively, but the text after it is cut from the original string, so its casing
 * and any leading space are kept. Null or empty input, an unknown tag, a tag whose branch builds
 * nothing, and a wrong number of parts all give null.
 */
package org.bralevan.axochat.joins

import java.util.Locale
import java.util.regex.Pattern
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.joins.actions.ActionBarAction
import org.bralevan.axochat.joins.actions.BroadcastAction
import org.bralevan.axochat.joins.actions.ConsoleCommandAction
import org.bralevan.axochat.joins.actions.DelayAction
import org.bralevan.axochat.joins.actions.MessageAction
import org.bralevan.axochat.joins.actions.PlayerCommandAction
import org.bralevan.axochat.joins.actions.SoundAction
import org.bralevan.axochat.joins.actions.TitleAction

open class ActionFactory(private val plugin: AxoChat) {

    open fun createAction(actionString: String?): Action? {
        if (actionString.isNullOrEmpty()) {
            return null
        }
        // Used only for matching; every substring below is taken from actionString so
        // "[message]Hi" yields "Hi", not "HI".
        val upperCaseAction = actionString.uppercase(Locale.getDefault())

        // Recognised prefixes with an empty branch produce no action.
        when {
            // The tag must start the string: " [MESSAGE]Hi" matches nothing and returns null. The
            // closing bracket keeps "[BROADCAST]" from matching "[BROADCAST_TITLE]".
            upperCaseAction.startsWith("[BROADCAST]") -> {
                return BroadcastAction(plugin, actionString.substring("[BROADCAST]".length))
            }
            upperCaseAction.startsWith("[JSON_BROADCAST]") -> {
            }
            upperCaseAction.startsWith("[MESSAGE]") -> {
                return MessageAction(plugin, actionString.substring("[MESSAGE]".length))
            }
            upperCaseAction.startsWith("[JSON_MESSAGE]") -> {
            }
            upperCaseAction.startsWith("[TITLE]") -> {
                // "[TITLE]Hi;Welcome;10;70;20" splits into five parts passed in order, the last
                // three parsed as ints; a non-numeric one throws NumberFormatException out of this
                // method. Pattern.split drops trailing empty parts, so "[TITLE]Hi;Sub;1;2;" gives
                // four parts and the call returns null.
                val parts = ACTION_PART_SEPARATOR.split(actionString.substring("[TITLE]".length))
                if (parts.size == 5) {
                    return TitleAction(
                        plugin,
                        parts[0],
                        parts[1],
                        parts[2].toInt(),
                        parts[3].toInt(),
                        parts[4].toInt()
                    )
                }
            }
            upperCaseAction.startsWith("[BROADCAST_TITLE]") -> {
            }
            upperCaseAction.startsWith("[ACTIONBAR]") -> {
                return ActionBarAction(plugin, actionString.substring("[ACTIONBAR]".length))
            }
            upperCaseAction.startsWith("[BROADCAST_ACTIONBAR]") -> {
            }
            upperCaseAction.startsWith("[SOUND]") -> {
                val parts = ACTION_PART_SEPARATOR.split(actionString.substring("[SOUND]".length))
                if (parts.size == 3) {
                    // Needs exactly three parts: a name and two floats, e.g. "[SOUND]x;1.0;0.5".
                    return SoundAction(plugin, parts[0], parts[1].toFloat(), parts[2].toFloat())
                }
            }
            upperCaseAction.startsWith("[BROADCAST_SOUND]") -> {
            }
            upperCaseAction.startsWith("[CLEARCHAT]") -> {
            }
            upperCaseAction.startsWith("[BOOK]") -> {
            }
            upperCaseAction.startsWith("[FIREWORK]") -> {
            }
            upperCaseAction.startsWith("[PLAYER]") -> {
                return PlayerCommandAction(plugin, actionString.substring("[PLAYER]".length))
            }
            upperCaseAction.startsWith("[CONSOLE]") -> {
                return ConsoleCommandAction(plugin, actionString.substring("[CONSOLE]".length))
            }
            upperCaseAction.startsWith("[DELAY]") -> {
                // Surrounding spaces are trimmed, so "[DELAY] 20" gives 20; non-numeric text
                // throws NumberFormatException.
                val delayTicks = actionString.substring("[DELAY]".length).trim().toLong()
                return DelayAction(delayTicks)
            }
        }
        return null
    }

    private companion object {
        /**
         * Compiled once and shared by every call.
         */
        private val ACTION_PART_SEPARATOR = Pattern.compile(";")
    }
}
