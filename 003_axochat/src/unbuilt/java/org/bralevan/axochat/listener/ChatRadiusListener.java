/*
 * Narrows the viewers of an asynchronous chat message to players in the sender's world within a
 * radius taken from the sender's active channel or from fallback settings. If the radius is
 * missing, zero or negative, the viewers are left untouched. A sender with the channel bypass
 * permission is not filtered at all, receivers with that permission always keep the message, and
 * non-player audiences are never removed.
 */
package org.bralevan.axochat.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Iterator;

import net.kyori.adventure.audience.Audience;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ChannelCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatRadiusListener implements Listener {
    private final AxoChat plugin;

    public ChatRadiusListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onChat(AsyncChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) return;
        if (!plugin.getModuleManager().isModuleEnabled("chat-radius")) return;

        Player sender = event.getPlayer();
        if (sender.hasPermission("axochat.channel.bypass")) return;

        Integer radiusObj = resolveRadius(sender);
        if (radiusObj == null || radiusObj <= 0) return;
        int radius = radiusObj;

        Iterator<Audience> iterator = event.viewers().iterator();
        while (iterator.hasNext()) {
            Audience audience = iterator.next();
            if (audience instanceof Player receiver) {
                if (receiver.hasPermission("axochat.channel.bypass")) continue;

                // Squared distances avoid a square root, and the cast makes the product a double,
                // so a large radius cannot overflow int. Example: a radius of 100 keeps receivers
                // up to 10000 squared blocks away.
                if (!receiver.getWorld().equals(sender.getWorld()) || receiver.getLocation().distanceSquared(sender.getLocation()) > (double) radius * radius) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns the radius to apply, where zero or less means no filtering. Without an active
     * channel system, only fallback-radius counts, with a default of -1. When
     * channels-take-priority is set (the default), a channel section wins. Otherwise, or when the
     * channel has no section, fallback-radius is used, defaulting to the channel's legacy value,
     * and the channel is consulted again only if that fallback is zero or less.
     */
    private Integer resolveRadius(Player sender) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (!ChannelCommand.isChannelSystemActive(plugin)) return config.getInt("chat-radius.fallback-radius", -1);

        String channelId = ChannelCommand.getActiveChannel(plugin, sender.getUniqueId());
        boolean channelsTakePriority = config.getBoolean("chat-radius.channels-take-priority", true);

        if (channelsTakePriority) {
            Integer channelRadius = resolveChannelRadius(config, channelId);
            if (channelRadius != null) return channelRadius;
        }

        int fallback = config.getInt("chat-radius.fallback-radius", legacyRadiusForChannel(config, channelId));
        if (!channelsTakePriority && fallback <= 0) {
            Integer channelRadius = resolveChannelRadius(config, channelId);
            if (channelRadius != null) return channelRadius;
        }
        return fallback;
    }

    /**
     * Returns null only when the channel has no section. A section with use-chat-radius false
     * returns -1, which still counts as an answer and disables filtering. Example: a local channel
     * with no radius key takes local-radius (default 100), and use-chat-radius then defaults to
     * true because 100 > 0.
     */
    private Integer resolveChannelRadius(FileConfiguration config, String channelId) {
        ConfigurationSection section = ChannelCommand.getChannelSection(plugin, channelId);
        if (section == null) return null;

        int radius = section.getInt("radius", legacyRadiusForChannel(config, channelId));
        boolean useChatRadius = section.getBoolean("use-chat-radius", radius > 0);
        return useChatRadius ? radius : -1;
    }

    /**
     * Maps the global and local channel names to their own per-channel radius keys; any other
     * channel uses fallback-radius.
     */
    private int legacyRadiusForChannel(FileConfiguration config, String channelId) {
        if ("global".equalsIgnoreCase(channelId)) {
            return config.getInt("chat-radius.global-radius", -1);
        }
        if ("local".equalsIgnoreCase(channelId)) {
            return config.getInt("chat-radius.local-radius", 100);
        }
        return config.getInt("chat-radius.fallback-radius", -1);
    }
}
