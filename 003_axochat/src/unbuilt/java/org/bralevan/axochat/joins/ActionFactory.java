/*
 * Turns one configured action line into an Action by matching a bracketed tag at its start,
 * ignoring case, and handing the rest of the line to the matching action's constructor. Some tags
 * are recognized but build nothing. Those tags, unknown text and null or empty input all return
 * null, and JoinsManager drops null results before queuing. Title and sound lines carry
 * semicolon-separated fields, and a delay line carries a whole number.
 */
package org.bralevan.axochat.joins;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.joins.actions.ActionBarAction;
import org.bralevan.axochat.joins.actions.BroadcastAction;
import org.bralevan.axochat.joins.actions.ConsoleCommandAction;
import org.bralevan.axochat.joins.actions.DelayAction;
import org.bralevan.axochat.joins.actions.MessageAction;
import org.bralevan.axochat.joins.actions.PlayerCommandAction;
import org.bralevan.axochat.joins.actions.SoundAction;
import org.bralevan.axochat.joins.actions.TitleAction;

public class ActionFactory {

    private final AxoChat plugin;

    public ActionFactory(AxoChat plugin) {
        this.plugin = plugin;
    }

    public Action createAction(String actionString) {
        if (actionString == null || actionString.isEmpty()) return null;

        // Only the tag test uses this uppercased copy. Each substring below is cut from the
        // original string, so the payload keeps its case. Each offset equals its tag's length:
        // "[MESSAGE]" is 9 characters, so "[message]Hi" yields "Hi".
        String upperCaseAction = actionString.toUpperCase();

        // Broadcast task
        if (upperCaseAction.startsWith("[BROADCAST]")) {
            return new BroadcastAction(plugin, actionString.substring(11));
        }
        if (upperCaseAction.startsWith("[JSON_BROADCAST]")) {
            return null;
        }

        // Message task
        if (upperCaseAction.startsWith("[MESSAGE]")) {
            return new MessageAction(plugin, actionString.substring(9));
        }
        if (upperCaseAction.startsWith("[JSON_MESSAGE]")) {
            return null;
        }

        // Title task
        if (upperCaseAction.startsWith("[TITLE]")) {
            // The payload must split into exactly five parts, and the last three are parsed as
            // integers. For example, "[TITLE]Hi;Sub;10;70;20" gives "Hi", "Sub", 10, 70, 20. A
            // non-numeric part throws NumberFormatException out of this method, and any other part
            // count returns null.
            String[] parts = actionString.substring(7).split(";");
            if (parts.length == 5) {
                return new TitleAction(plugin, parts[0], parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
            }
            return null;
        }
        if (upperCaseAction.startsWith("[BROADCAST_TITLE]")) {
            return null;
        }

        // Actionbar task
        if (upperCaseAction.startsWith("[ACTIONBAR]")) {
            return new ActionBarAction(plugin, actionString.substring(11));
        }
        if (upperCaseAction.startsWith("[BROADCAST_ACTIONBAR]")) {
            return null;
        }

        // Sound task
        if (upperCaseAction.startsWith("[SOUND]")) {
            // This uses the same scheme with three parts, the last two parsed as floats:
            // "[SOUND]x;1.0;0.5" gives "x", 1.0f, 0.5f.
            String[] parts = actionString.substring(7).split(";");
            if (parts.length == 3) {
                return new SoundAction(plugin, parts[0], Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
            }
            return null;
        }
        if (upperCaseAction.startsWith("[BROADCAST_SOUND]")) {
            return null;
        }

        // PlayerCommand task
        if (upperCaseAction.startsWith("[PLAYER]")) {
            return new PlayerCommandAction(plugin, actionString.substring(8));
        }

        // ConsoleCommand task
        if (upperCaseAction.startsWith("[CONSOLE]")) {
            return new ConsoleCommandAction(plugin, actionString.substring(9));
        }

        // Clear chat, book and firework tasks are not supported
        if (upperCaseAction.startsWith("[CLEARCHAT]") || upperCaseAction.startsWith("[BOOK]") || upperCaseAction.startsWith("[FIREWORK]")) {
            return null;
        }

        // Delay task
        if (upperCaseAction.startsWith("[DELAY]")) {
            // Delay time is given in seconds; DelayAction converts it to ticks
            return new DelayAction(Long.parseLong(actionString.substring(7).trim()));
        }

        // Text without a known tag, including plain text with no brackets, ends here.
        return null;
    }
}
