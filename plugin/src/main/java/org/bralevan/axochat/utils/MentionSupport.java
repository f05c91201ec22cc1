/*
 * Static entry point for mention handling that forwards each call to MentionSupportCore. It
 * returns whether the message mentioned someone together with the resulting text, and passes
 * player quits through to the core.
 */
package org.bralevan.axochat.utils;

import java.util.UUID;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.component.mention.MentionSupportCore;
import org.bukkit.entity.Player;

public final class MentionSupport {

    private MentionSupport() {
    }

    public record Result(boolean mentioned, String message) {
    }

    public static Result apply(AxoChat plugin, String message) {
        // This overload has no sender, so null is passed as the sender.
        return MentionSupportCore.apply(plugin, null, message);
    }

    public static Result apply(AxoChat plugin, Player sender, String message) {
        return MentionSupportCore.apply(plugin, sender, message);
    }

    public static void onPlayerQuit(UUID playerId) {
        MentionSupportCore.onPlayerQuit(playerId);
    }
}
