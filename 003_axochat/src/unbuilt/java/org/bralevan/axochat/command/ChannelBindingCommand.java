/*
 * Binds one command to a fixed channel name: running it switches the player into that channel, and
 * any arguments are then sent as a chat message from the player. Selection goes through the
 * channel service first, so a missing channel or a refused permission stops the command before
 * anything is said.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.service.ChatChannelService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class ChannelBindingCommand implements CommandExecutor {
    private final AxoChat plugin;
    private final String channelName;

    public ChannelBindingCommand(AxoChat plugin, String channelName) {
        this.plugin = plugin;
        this.channelName = channelName;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        Player player = CommandMessageSupport.requirePlayerSender(sender, plugin);
        if (player == null) {
            return true;
        }

        // The switch happens before the arguments are checked, so a command that carries text
        // still leaves the player in this channel afterwards.
        ChatChannelService.SwitchResult result = plugin.getChatChannelService().selectChannel(player, channelName);
        if (result == ChatChannelService.SwitchResult.NOT_FOUND) {
            CommandMessageSupport.sendMiniMessage(player, "<red>Ese canal ya no existe.</red>");
            return true;
        }
        if (result == ChatChannelService.SwitchResult.NO_PERMISSION) {
            CommandMessageSupport.sendNoPermissionMini(player, plugin);
            return true;
        }
        if (args.length == 0) {
            CommandMessageSupport.sendMiniMessage(player, plugin.getConfigManager().getConfig()
                    .getString("advanced-channels.messages.switch-success", "<green>Ahora hablas en %channel%.</green>")
                    .replace("%channel%", channelName));
            return true;
        }
        // Rejoins the arguments with single spaces and sends them as the player's own chat, after
        // the channel switch above.
        player.chat(String.join(" ", args));
        return true;
    }
}
