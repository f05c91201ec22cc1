/*
 * Shows the staff list by passing the sender to PlayerListCommandService.executeStaffList. It uses
 * the same service class as ListCommand but builds its own instance, and ignores the label and
 * arguments.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.playerlist.PlayerListCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class StaffListCommand implements CommandExecutor {

    private final PlayerListCommandService service;

    public StaffListCommand(AxoChat plugin) {
        this.service = new PlayerListCommandService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return service.executeStaffList(sender);
    }
}
