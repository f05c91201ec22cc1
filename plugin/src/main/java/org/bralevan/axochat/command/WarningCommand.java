/*
 * Forwards the warning command's sender and arguments to WarningCommandService, which is held from
 * construction, and returns its result, which Bukkit uses to decide whether to show usage text.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.staff.warning.WarningCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class WarningCommand implements CommandExecutor {

    private final WarningCommandService service;

    public WarningCommand(AxoChat plugin) {
        this.service = new WarningCommandService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return service.execute(sender, args);
    }
}
