/*
 * Takes over delivery of each chat message when the synchronous pipeline is off and the
 * chat-format module is on. It cancels the event and hands the parsed message and the viewer set
 * to the format service.
 */
package org.bralevan.axochat.listener;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.format.ChatFormatCompatibilityService;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatFormatListener implements Listener {

    private final AxoChat plugin;
    private final ChatFormatCompatibilityService formatService;

    public ChatFormatListener(AxoChat plugin) {
        this.plugin = plugin;
        this.formatService = new ChatFormatCompatibilityService(plugin);
    }

    /**
     * HIGHEST with ignoreCancelled makes this run after moderation and radius filtering, and only
     * for messages nothing cancelled, so the recipients it copies are already filtered.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }
        if (!plugin.getModuleManager().isModuleEnabled("chat-format")) {
            return;
        }

        event.setCancelled(true);
        Player player = event.getPlayer();
        // The copy keeps recipient order, and because it is a set the console added below cannot
        // appear twice.
        Collection<CommandSender> viewers = new LinkedHashSet<>(event.getRecipients());
        viewers.add(plugin.getServer().getConsoleSender());

        formatService.process(player, MessageParser.parseChatMessage(plugin, player, event.getMessage()), viewers);
    }
}
