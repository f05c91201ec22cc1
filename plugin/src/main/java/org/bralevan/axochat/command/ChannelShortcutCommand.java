package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.channel.ChannelService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Each shortcut runs /channel for its own channel: the typed arguments are ignored and the bound
 * channel name is passed to ChannelService instead.
 */
public class ChannelShortcutCommand implements CommandExecutor {

    private final AxoChat plugin;
    private final String channel;

    public ChannelShortcutCommand(AxoChat plugin, String channel) {
        this.plugin = plugin;
        this.channel = channel;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return ChannelService.executeCommand(plugin, sender, new String[] {channel});
    }
}
