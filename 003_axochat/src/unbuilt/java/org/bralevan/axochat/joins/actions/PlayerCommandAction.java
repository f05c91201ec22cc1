/*
 * Dispatches the stored command with the triggering player as sender, after replacing every
 * "%player_name%" with that player's name. For example, "spawn %player_name%" runs as "spawn
 * <name>". It comes from "[PLAYER]" lines.
 */
package org.bralevan.axochat.joins.actions;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.joins.Action;
import org.bukkit.entity.Player;

public class PlayerCommandAction implements Action {
    private final AxoChat plugin;
    private final String command;

    public PlayerCommandAction(AxoChat plugin, String command) {
        this.plugin = plugin;
        this.command = command;
    }

    @Override
    public void execute(Player player) {
        plugin.getServer().dispatchCommand(player, command.replace("%player_name%", player.getName()));
    }
}
