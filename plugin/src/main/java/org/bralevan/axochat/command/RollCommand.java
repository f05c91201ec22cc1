/*
 * Forwards the roll command's sender and arguments to RoleplayCommandService.executeRoll. It
 * builds its own service instance, separate from the one MeCommand creates, and returns the
 * service's result to Bukkit.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.roleplay.RoleplayCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class RollCommand implements CommandExecutor {

    private final RoleplayCommandService service;

    public RollCommand(AxoChat plugin) {
        this.service = new RoleplayCommandService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return service.executeRoll(sender, args);
    }
}
