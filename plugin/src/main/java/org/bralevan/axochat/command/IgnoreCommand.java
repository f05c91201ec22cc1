/*
 * Wires the ignore command to PrivateMessagingCommandService.ignore, which toggles whether the
 * sender ignores the named online player.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.messaging.privatemessage.PrivateMessagingCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * The arguments go to PrivateMessagingCommandService.ignore unchanged.
 */
public class IgnoreCommand implements CommandExecutor {

    private final AxoChat plugin;

    public IgnoreCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // ignore returns true on every path, even for errors such as no arguments or a self
        // target, so Bukkit never shows the plugin usage line.
        return PrivateMessagingCommandService.ignore(plugin, sender, args);
    }
}
