/*
 * Limits who receives a chat message based on the worlds of the sender and the receivers, and
 * supplies a world-specific chat format. Worlds can be grouped under
 * "per-world-chat.grouped-worlds". resolveGroup finds the group whose list contains a world name,
 * and both the recipient filter and the format lookup build on that match. filterRecipients,
 * resolveFormat and resolveGroupKey are static and take the plugin as an argument, so they can be
 * called without a listener instance.
 */
package org.bralevan.axochat.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.kyori.adventure.audience.Audience;

import org.bralevan.axochat.AxoChat;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PerWorldChatListener implements Listener {

    private final AxoChat plugin;

    public PerWorldChatListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onChat(AsyncChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) return;
        if (!plugin.getModuleManager().isModuleEnabled("per-world-chat")) return;

        filterRecipients(plugin, event.getPlayer(), event.viewers());
    }

    /**
     * Removes entries in place through the collection's iterator, so the caller's collection must
     * support removal. Example: a sender in "world_nether", grouped under "survival" with "world",
     * keeps a receiver in "world" and drops one in "creative". With no group, only receivers in
     * exactly "world_nether" stay.
     */
    public static void filterRecipients(AxoChat plugin, Player sender, Collection<Audience> recipients) {
        if (plugin == null || sender == null || recipients == null || plugin.getModuleManager() == null) {
            return;
        }
        // The module check is repeated here because callers other than onChat reach this method
        // directly; a sender with the bypass permission reaches everyone.
        if (!plugin.getModuleManager().isModuleEnabled("per-world-chat") || sender.hasPermission("axochat.perworldchat.bypass")) {
            return;
        }

        String senderWorld = sender.getWorld().getName();
        GroupMatch activeGroup = resolveGroup(plugin, senderWorld);

        Iterator<Audience> iterator = recipients.iterator();
        while (iterator.hasNext()) {
            Audience audience = iterator.next();
            // Audiences that are not players, such as the console, are skipped and therefore
            // always kept, as are receivers with the bypass permission.
            if (!(audience instanceof Player receiver)) continue;
            if (receiver.hasPermission("axochat.perworldchat.bypass")) continue;

            String receiverWorld = receiver.getWorld().getName();

            if (activeGroup != null) {
                if (!activeGroup.worlds().contains(receiverWorld)) {
                    iterator.remove();
                }
            } else {
                if (!senderWorld.equals(receiverWorld)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns null when the module is off or no non-blank format exists, leaving the choice of
     * format to the caller. A non-blank "group-formats.<key>" for the player's group wins over the
     * general "format" entry.
     */
    public static String resolveFormat(AxoChat plugin, Player player) {
        if (plugin == null || player == null || plugin.getModuleManager() == null) {
            return null;
        }
        if (!plugin.getModuleManager().isModuleEnabled("per-world-chat")) {
            return null;
        }

        ConfigurationSection perWorldSection = plugin.getConfigManager().getConfig().getConfigurationSection("per-world-chat");
        if (perWorldSection == null) {
            return null;
        }

        GroupMatch activeGroup = resolveGroup(plugin, player.getWorld().getName());
        String format = activeGroup == null
                ? null
                : perWorldSection.getString("group-formats." + activeGroup.key());

        if (format == null || format.isBlank()) {
            format = perWorldSection.getString("format");
        }
        if (format == null || format.isBlank()) {
            return null;
        }

        // With no group, %world_group% falls back to the world name, so in ungrouped "lobby" both
        // placeholders become "lobby".
        String groupName = activeGroup == null ? player.getWorld().getName() : activeGroup.key();
        return format
                .replace("%world_name%", player.getWorld().getName())
                .replace("%world_group%", groupName);
    }

    public static String resolveGroupKey(AxoChat plugin, String worldName) {
        GroupMatch match = resolveGroup(plugin, worldName);
        return match == null ? null : match.key();
    }

    /**
     * Groups are checked in the section's key order and the first match wins, so a world listed in
     * two groups belongs to the earlier one. A group may be a section holding a "worlds" list or a
     * plain string list. World names match case-sensitively.
     */
    private static GroupMatch resolveGroup(AxoChat plugin, String worldName) {
        if (plugin == null || plugin.getConfigManager() == null || worldName == null || worldName.isBlank()) {
            return null;
        }

        ConfigurationSection groups = plugin.getConfigManager().getConfig().getConfigurationSection("per-world-chat.grouped-worlds");
        if (groups == null) {
            return null;
        }

        for (String key : groups.getKeys(false)) {
            List<String> worldsInGroup = groups.isConfigurationSection(key)
                    ? groups.getConfigurationSection(key).getStringList("worlds")
                    : groups.getStringList(key);
            if (worldsInGroup.contains(worldName)) {
                return new GroupMatch(key, worldsInGroup);
            }
        }
        return null;
    }

    private record GroupMatch(String key, List<String> worlds) {
    }
}
