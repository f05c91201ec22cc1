/*
 * Parses its text through MessageParser for the triggering player and sends the result to that
 * player alone. ActionFactory builds it from "[MESSAGE]" lines, with the tag removed.
 */
package org.bralevan.axochat.joins.actions;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.joins.Action;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.entity.Player;

public class MessageAction implements Action {

    private final AxoChat plugin;
    private final String message;

    public MessageAction(AxoChat plugin, String message) {
        this.plugin = plugin;
        this.message = message;
    }

    @Override
    public void execute(Player player) {
        player.sendMessage(MessageParser.parse(plugin, player, message));
    }
}
