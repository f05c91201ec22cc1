/*
 * Replaces the normal chat broadcast with a separately rendered message for each viewer, built
 * from a format template, the sender's display name, rank prefix and message. The event is
 * cancelled and every remaining viewer is sent its own component, so interaction decorations can
 * differ by receiver. When chat reactions are enabled, the raw text is passed to the reaction
 * manager and registered once, and each player viewer is recorded as having seen that message id.
 */
package org.bralevan.axochat.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.service.ChatInteractionService;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatFormatListener implements Listener {

    private final AxoChat plugin;

    public ChatFormatListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGHEST with ignoreCancelled, so messages cancelled by the anti-unicode check are
     * skipped, and the viewer set has already been narrowed by the radius listener at NORMAL.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }
        if (!plugin.getModuleManager().isModuleEnabled("chat-format")) return;

        // Cancelling stops the server's own broadcast; the event's viewer set is still read below
        // to deliver the formatted copies.
        event.setCancelled(true);

        Player player = event.getPlayer();
        Component originalMessageComponent = event.message();
        String rawMessage = PlainTextComponentSerializer.plainText().serialize(originalMessageComponent);
        // True when the component is anything other than a single plain text node with the same
        // text, for example when it is already styled. Such a message is kept as it is rather than
        // being reparsed from its plain text.
        boolean hasPreformattedMessage = !originalMessageComponent.equals(Component.text(rawMessage));

        if (plugin.getModuleManager().isModuleEnabled("chat-reactions")) {
            plugin.getReactionManager().handleChatReaction(player, rawMessage);
        }

        String format = plugin.getChatFormatManager().resolveFormat(player);
        Component message = hasPreformattedMessage
                ? originalMessageComponent
                : MessageParser.parseChatMessage(plugin, player, rawMessage);
        // The message is registered once, before the loop, so every viewer records the same id.
        String trackedMessageId = plugin.getModuleManager().isModuleEnabled("chat-reactions")
                ? plugin.getChatMessageRegistry().register(player.getUniqueId(), rawMessage)
                : null;

        event.viewers().forEach(viewer -> {
            // Non-player viewers such as the console get a null receiver for decoration and
            // placeholder parsing.
            Player receiver = viewer instanceof Player ? (Player) viewer : null;
            Component nameComp = plugin.getChatInteractionService().decorate(
                    ChatInteractionService.Target.PLAYER_NAME,
                    player,
                    receiver,
                    MessageParser.parseDisplayName(player)
            );
            Component prefixComp = plugin.getChatInteractionService().decorate(
                    ChatInteractionService.Target.PREFIX,
                    player,
                    receiver,
                    MessageParser.parse(plugin, player, receiver, plugin.getChatPlaceholderService().resolveRank(player))
            );
            Component msgComp = plugin.getChatInteractionService().decorate(
                    ChatInteractionService.Target.MESSAGE,
                    player,
                    receiver,
                    message
            );

            Component finalMessage = MessageParser.parseChatFormat(plugin, player, receiver, format, nameComp, prefixComp, msgComp);
            viewer.sendMessage(finalMessage);
            if (trackedMessageId != null && viewer instanceof Player targetPlayer) {
                plugin.getChatMessageRegistry().rememberLastSeen(targetPlayer.getUniqueId(), trackedMessageId);
            }
        });
    }
}
