/*
 * Lets a player who holds axochat.commandspy switch command spying on or off for themselves and
 * tells them the new state. The chat manager owns the flag, and its toggle method returns the
 * state after the switch.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandSpyCommand implements CommandExecutor {
    private final AxoChat plugin;

    public CommandSpyCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can toggle, since the flag is keyed by the player's UUID.
        Player player = CommandMessageSupport.requirePlayerSender(sender, plugin);
        if (player == null) return true;

        if (!player.hasPermission("axochat.commandspy")) {
            CommandMessageSupport.sendNoPermissionMini(player, plugin);
            return true;
        }

        // The returned value is the new state, so true means spying was just turned on.
        boolean isSpying = plugin.getChatManager().toggleCommandSpy(player.getUniqueId());
        if (isSpying) {
            CommandMessageSupport.sendMiniMessage(player, plugin, "command-spy.enabled");
        } else {
            CommandMessageSupport.sendMiniMessage(player, plugin, "command-spy.disabled");
        }
        return true;
    }
}
