/*
 * An event that is fired synchronously and carries the name of the chat channel a message was sent
 * to, alongside the usual sender, message and recipients.
 */
package org.bralevan.axochat.feature.chat.channel;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class ChannelChatEvent extends AsyncPlayerChatEvent {

    private final String channel;

    public ChannelChatEvent(Player who, String message, Set<Player> recipients, String channel) {
        // Passing false marks the event as synchronous, so Bukkit rejects it if it is fired from
        // an async thread.
        super(false, who, message, recipients);
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
