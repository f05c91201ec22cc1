/*
 * Sends its stored text, parsed by MessageParser for the player who triggered it, to that player's
 * action bar. ActionFactory builds it from "[ACTIONBAR]" lines.
 */
package org.bralevan.axochat.joins.actions;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.joins.Action;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.entity.Player;

public class ActionBarAction implements Action {
    private final AxoChat plugin;
    private final String message;

    public ActionBarAction(AxoChat plugin, String message) {
        this.plugin = plugin;
        this.message = message;
    }

    @Override
    public void execute(Player player) {
        player.sendActionBar(MessageParser.parse(plugin, player, message));
    }
}
