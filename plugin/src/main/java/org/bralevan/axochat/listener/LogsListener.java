/*
 * Sends chat messages, commands and sign text to the chat log service, each behind its own
 * "logs.log-*" switch that defaults to on. Cancelled events are never logged. Chat logging is
 * skipped when the plugin uses its synchronous chat pipeline.
 */
package org.bralevan.axochat.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class LogsListener implements Listener {

    private final AxoChat plugin;

    public LogsListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after all other priorities, so the logged text is the final message after other
     * listeners' changes.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) return;
        if (!plugin.getConfigManager().getConfig().getBoolean("logs.log-chat", true))
            return;

        if (event.isCancelled())
            return;

        String msg = PlainTextComponentSerializer.plainText().serialize(event.message());
        plugin.getChatLogService().logChat(event.getPlayer().getName(), msg);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfigManager().getConfig().getBoolean("logs.log-commands", true))
            return;

        if (event.isCancelled())
            return;

        plugin.getChatLogService().logCommand(event.getPlayer().getName(), event.getMessage());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSign(SignChangeEvent event) {
        if (!plugin.getConfigManager().getConfig().getBoolean("logs.log-signs", true))
            return;

        if (event.isCancelled())
            return;

        // Null and empty lines are dropped, and each kept line is followed by " | ". Lines "a",
        // "", "b" therefore log as "a | b | ", and a blank sign logs as an empty string.
        StringBuilder sb = new StringBuilder();
        for (Component line : event.lines()) {
            if (line == null)
                continue;
            String plain = PlainTextComponentSerializer.plainText().serialize(line);
            if (!plain.isEmpty()) {
                sb.append(plain).append(" | ");
            }
        }
        // The block location's toString() form is logged as the sign's position.
        plugin.getChatLogService().logSign(event.getPlayer().getName(), event.getBlock().getLocation().toString(),
                sb.toString());
    }
}
