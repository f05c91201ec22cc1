/*
 * Handles a Bukkit command without reading the sender or arguments, and reports success.
 */
package org.bralevan.axochat.broadcast;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class WarningCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning true tells Bukkit the command was handled, so no usage text is sent.
        return true;
    }
}
