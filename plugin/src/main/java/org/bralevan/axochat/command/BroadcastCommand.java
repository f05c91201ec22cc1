package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.community.broadcast.BroadcastCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BroadcastCommand implements CommandExecutor {

    private final AxoChat plugin;

    public BroadcastCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The service returns true on every path, so Bukkit never sends this command's usage
        // message.
        return BroadcastCommandService.execute(plugin, sender, args);
    }
}
