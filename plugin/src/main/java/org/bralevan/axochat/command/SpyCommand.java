/*
 * Binds a Bukkit command to CommandSpyService.toggleSpy, passing only the plugin and the sender.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.staff.commandspy.CommandSpyService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Ignores all arguments; CommandSpyService.toggleSpy toggles social spy for the sender.
 */
public class SpyCommand implements CommandExecutor {

    private final AxoChat plugin;

    public SpyCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The boolean from toggleSpy goes back to Bukkit unchanged; false would make Bukkit print
        // the command's usage.
        return CommandSpyService.toggleSpy(plugin, sender);
    }
}
