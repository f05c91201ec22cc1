/*
 * Passes the rules command's sender and arguments straight to RulesCommandService, which is
 * created once per command object, and returns the service's boolean as the command result.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.rules.RulesCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class RulesCommand implements CommandExecutor {

    private final RulesCommandService service;

    public RulesCommand(AxoChat plugin) {
        this.service = new RulesCommandService(plugin);
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return service.execute(sender, args);
    }
}
