/*
 * Routes private messaging and its player-name completion to PrivateMessagingCommandService.
 */
package org.bralevan.axochat.command;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.messaging.privatemessage.PrivateMessagingCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * The label is passed on so the usage text names the alias that was typed (msg, tell or w).
 */
public class MsgCommand implements CommandExecutor, TabCompleter {

    private final AxoChat plugin;

    public MsgCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With fewer than two arguments (a target plus message words), the service sends usage
        // with %label% replaced. It returns true on every path.
        return PrivateMessagingCommandService.message(plugin, sender, label, args);
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only the first argument is completed, from online player names; later arguments get an
        // empty list.
        return PrivateMessagingCommandService.completeMessage(plugin, args);
    }
}
