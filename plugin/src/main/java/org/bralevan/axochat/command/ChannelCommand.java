/*
 * Serves as the command executor and tab completer for chat channels, and as a static facade over
 * ChannelService. Every method forwards to ChannelService and passes the plugin where the service
 * asks for it. The static helpers let other code get a player's active channel, channel sections
 * and names, and whether the channel system is configured or active, without holding a service.
 */
package org.bralevan.axochat.command;

import java.util.List;
import java.util.UUID;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.channel.ChannelService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

public class ChannelCommand implements CommandExecutor, TabCompleter {

    private final AxoChat plugin;

    public ChannelCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    public static String getActiveChannel(AxoChat plugin, UUID playerId) {
        return ChannelService.getActiveChannel(plugin, playerId);
    }

    public static boolean isChannelSystemConfigured(AxoChat plugin) {
        return ChannelService.isChannelSystemConfigured(plugin);
    }

    public static boolean isChannelSystemActive(AxoChat plugin) {
        return ChannelService.isChannelSystemActive(plugin);
    }

    /**
     * This overload finds the section through the player's id.
     */
    public static ConfigurationSection getChannelSection(AxoChat plugin, UUID playerId) {
        return ChannelService.getChannelSection(plugin, playerId);
    }

    /**
     * This overload finds the section by channel name.
     */
    public static ConfigurationSection getChannelSection(AxoChat plugin, String channelName) {
        return ChannelService.getChannelSection(plugin, channelName);
    }

    public static List<String> getChannelNames(AxoChat plugin) {
        return ChannelService.getChannelNames(plugin);
    }

    /**
     * These two delegate state changes rather than queries, so every channel rule lives only in
     * ChannelService.
     */
    public static void synchronizeConfiguration(AxoChat plugin) {
        ChannelService.synchronizeConfiguration(plugin);
    }

    public static void clearSelections() {
        ChannelService.clearSelections();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The service's boolean is returned unchanged, so a false from it makes Bukkit show usage.
        return ChannelService.executeCommand(plugin, sender, args);
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Suggestions depend on the sender and the typed arguments, and come entirely from the
        // service.
        return ChannelService.complete(plugin, sender, args);
    }
}
