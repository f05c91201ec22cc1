/*
 * Exposes reactions as a Bukkit command, forwarding each run and each completion to static
 * ReactionCommandService methods together with the plugin and the sender.
 */
package org.bralevan.axochat.command;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.component.reaction.ReactionCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * The arguments go to ReactionCommandService unchanged, for both execution and completion.
 */
public class ReactCommand implements CommandExecutor, TabCompleter {

    /**
     * Held only to pass into the static service calls below.
     */
    private final AxoChat plugin;

    public ReactCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return ReactionCommandService.execute(plugin, sender, args);
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Completion receives the sender as well as the arguments, and the returned list is handed
        // to Bukkit as the suggestions.
        return ReactionCommandService.complete(plugin, sender, args);
    }
}
