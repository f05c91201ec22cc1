/*
 * Active only when the synchronous chat pipeline is on, the opposite of the other chat listeners.
 * The async handler snapshots the sender, the text, and the recipients plus the console, then
 * cancels the event. It then schedules the coordinator to process the message on the scheduler
 * tied to the player. Quits are passed to the coordinator in every mode.
 */
package org.bralevan.axochat.listener;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.pipeline.ChatPipelineCoordinator;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ChatPipelineListener implements Listener {

    private final AxoChat plugin;
    private final ChatPipelineCoordinator coordinator;

    public ChatPipelineListener(AxoChat plugin) {
        this.plugin = plugin;
        this.coordinator = new ChatPipelineCoordinator(plugin);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.usesSynchronousChatPipeline()) {
            return;
        }

        Player player = event.getPlayer();
        String rawMessage = event.getMessage();
        // Viewers are copied before the hand-off because the scheduled task runs after this
        // handler has returned.
        Collection<CommandSender> originalViewers = new LinkedHashSet<>(event.getRecipients());
        originalViewers.add(plugin.getServer().getConsoleSender());
        // Cancelling suppresses the default broadcast, so the output comes only from what the
        // coordinator does.
        event.setCancelled(true);

        plugin.getSchedulerAdapter().runAt(player, () -> processChat(player, rawMessage, originalViewers));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        coordinator.onQuit(playerId);
    }

    private void processChat(Player player, String rawMessage, Collection<CommandSender> originalViewers) {
        coordinator.processChat(player, rawMessage, originalViewers);
    }

}
