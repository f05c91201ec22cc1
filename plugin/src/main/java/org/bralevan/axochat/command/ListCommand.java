/*
 * Runs the player-list command by passing only the sender to PlayerListCommandService.executeList,
 * ignoring the label and arguments. The command builds one service at construction and returns
 * that service's result.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.playerlist.PlayerListCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ListCommand implements CommandExecutor {

    private final PlayerListCommandService service;

    public ListCommand(AxoChat plugin) {
        this.service = new PlayerListCommandService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return service.executeList(sender);
    }
}
