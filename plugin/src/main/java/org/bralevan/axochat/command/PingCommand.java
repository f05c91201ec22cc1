/*
 * Passes the ping command's sender and arguments to PingCommandService, which is built once in the
 * constructor, and returns its result, so all checks and replies happen in the service.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.ping.PingCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class PingCommand implements CommandExecutor {

    private final PingCommandService service;

    public PingCommand(AxoChat plugin) {
        this.service = new PingCommandService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return service.execute(sender, args);
    }
}
