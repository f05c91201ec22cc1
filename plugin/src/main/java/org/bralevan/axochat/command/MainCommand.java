/*
 * Adapts the plugin's main Bukkit command to MainCommandService, creating one service instance per
 * executor and routing both execution and tab completion through it.
 */
package org.bralevan.axochat.command;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.command.MainCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * The arguments go to MainCommandService unchanged, for both execution and completion.
 */
public class MainCommand implements CommandExecutor, TabCompleter {

    private final MainCommandService service;

    public MainCommand(AxoChat plugin) {
        // The service is built here, so it exists before Bukkit can call onCommand or
        // onTabComplete.
        this.service = new MainCommandService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return service.execute(sender, args);
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // The sender is passed along, so the service has it available when building suggestions.
        return service.complete(sender, args);
    }
}
