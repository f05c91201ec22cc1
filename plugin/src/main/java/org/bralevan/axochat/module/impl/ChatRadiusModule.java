/*
 * Manages the chat-radius module's commands and chat listener. The main channel command is
 * registered once, while per-channel shortcut commands built from the channel service's bindings
 * are created on every enable and removed on disable. The radius listener is created lazily on
 * first enable, then reused and re-registered with the server each time the module toggles.
 */
package org.bralevan.axochat.module.impl;

import java.util.ArrayList;
import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ChannelCommand;
import org.bralevan.axochat.command.ChannelShortcutCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.feature.chat.channel.ChannelService;
import org.bralevan.axochat.listener.ChatRadiusListener;
import org.bukkit.event.HandlerList;

public class ChatRadiusModule extends org.bralevan.axochat.module.Module {

    private ChatRadiusListener listener;
    /**
     * Guards registerCommands so that repeated calls register the channel command only once.
     */
    private boolean commandsRegistered;
    private final List<ModuleCommand> shortcuts = new ArrayList<>();

    public ChatRadiusModule(AxoChat plugin) {
        super(plugin, "chat-radius");
    }

    @Override
    public void registerCommands() {
        if (!commandsRegistered) {
            plugin.registerCommand("channel", new ModuleCommand("channel", this, new ChannelCommand(plugin)));
            commandsRegistered = true;
        }
    }

    @Override
    public void enable() {
        ChannelService.getCommandBindings(plugin).forEach((channel, aliases) -> {
            ModuleCommand shortcut = new ModuleCommand("channel-" + channel, aliases, this, new ChannelShortcutCommand(plugin, channel));
            shortcuts.add(shortcut);
            plugin.registerCommand(shortcut.getName(), shortcut);
        });

        if (listener == null) {
            listener = new ChatRadiusListener(plugin);
        }
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    @Override
    public void disable() {
        shortcuts.forEach(plugin::unregisterModuleCommand);
        // Clearing after unregistering lets the next enable rebuild shortcuts from current
        // bindings instead of stacking duplicates.
        shortcuts.clear();
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
    }
}
