/*
 * Parses its text through MessageParser for the triggering player and broadcasts the result
 * through the server. ActionFactory builds it from "[BROADCAST]" lines, and parsing uses only that
 * one player.
 */
package org.bralevan.axochat.joins.actions;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.joins.Action;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.entity.Player;

public class BroadcastAction implements Action {

    private final AxoChat plugin;
    private final String message;

    public BroadcastAction(AxoChat plugin, String message) {
        this.plugin = plugin;
        this.message = message;
    }

    @Override
    public void execute(Player player) {
        plugin.getServer().broadcast(MessageParser.parse(plugin, player, message));
    }

}
