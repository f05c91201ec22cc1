/*
 * Opens a stored chat view for a player from two arguments passed to the chat view service, and
 * shows a view-expired reply when the view cannot be opened.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class ChatViewCommand implements CommandExecutor {
    private final AxoChat plugin;

    public ChatViewCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        Player player = CommandMessageSupport.requirePlayerSender(sender, plugin);
        if (player == null) {
            return true;
        }
        // The length check runs first, so open is never called with fewer than two arguments; too
        // few arguments and a failed open share the expired reply.
        if (args.length < 2 || !plugin.getChatViewService().open(player, args[0], args[1])) {
            CommandMessageSupport.sendMiniMessage(player, plugin.getConfigManager().getConfig()
                    .getString("chat-functions.messages.view-expired", "<red>Esta vista ya expiro o no existe.</red>"));
        }
        return true;
    }
}
