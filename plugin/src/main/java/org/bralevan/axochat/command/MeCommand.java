/*
 * Forwards the me command to RoleplayCommandService.executeMe with the sender, the label and the
 * arguments, so the service can see which alias was typed. The command holds its own service
 * instance, built from the plugin.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.roleplay.RoleplayCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class MeCommand implements CommandExecutor {

    private final RoleplayCommandService service;

    public MeCommand(AxoChat plugin) {
        this.service = new RoleplayCommandService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return service.executeMe(sender, label, args);
    }
}
