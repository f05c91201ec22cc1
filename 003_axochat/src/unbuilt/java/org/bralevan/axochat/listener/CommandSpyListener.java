/*
 * Shows each player's commands to other online players holding the command spy permission, using a
 * configurable MiniMessage format. It runs at MONITOR and returns for commands that are already
 * cancelled, so commands stopped by the blocking or controller listeners are not reported. Senders
 * with the bypass permission are skipped, as are commands whose lowercased first word, slash
 * included, is on the ignored list.
 */
package org.bralevan.axochat.listener;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandSpyListener implements Listener {

    private final AxoChat plugin;

    public CommandSpyListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getModuleManager().isModuleEnabled("command-spy")) return;
        if (event.isCancelled()) return;

        Player sender = event.getPlayer();
        if (sender.hasPermission("axochat.commandspy.bypass")) return;

        String message = event.getMessage();
        String commandBase = message.split(" ")[0].toLowerCase(Locale.ROOT);

        List<String> ignored = plugin.getConfigManager().getConfig().getStringList("command-spy.ignored-commands");
        if (ignored.contains(commandBase)) return;

        String format = plugin.getConfigManager().getConfig().getString("command-spy.format", "<color:#ffaa00>[CmdSpy]</color> <color:#aaaaaa>%player%: %command%</color>");
        // The command text is tag-escaped before it goes into the format, so player input cannot
        // add formatting.
        format = format.replace("%player%", sender.getName())
                       .replace("%command%", MiniMessage.miniMessage().escapeTags(message));

        for (Player p : Bukkit.getOnlinePlayers()) {
            // The sender never sees their own command echoed back.
            if (p.hasPermission("axochat.commandspy") && !p.equals(sender)) {
                p.sendMessage(MessageParser.parse(plugin, format));
            }
        }
    }
}
