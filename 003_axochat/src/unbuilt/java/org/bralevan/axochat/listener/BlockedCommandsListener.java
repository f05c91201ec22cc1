/*
 * Cancels player commands whose first word is on the configured blocked list, warns the player,
 * optionally alerts staff and queues configured console commands. The check stands down while the
 * sentinel module is enabled and its service reports active, and it also skips players holding the
 * bypass permission.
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

public class BlockedCommandsListener implements Listener {

    private final AxoChat plugin;

    public BlockedCommandsListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Without ignoreCancelled, this also runs for commands that an earlier listener has already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getModuleManager().isModuleEnabled("blocked-commands")) return;
        if (plugin.getModuleManager().isModuleEnabled("sentinel") && plugin.getSentinelService().isActive()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("axochat.blockedcommands.bypass")) return;

        // This takes the first space-separated token, lowercased and keeping its leading slash, so
        // "/PL foo" becomes "/pl". Because contains is case-sensitive, list entries must be
        // written in lowercase with the slash to match.
        String command = event.getMessage().split(" ")[0].toLowerCase(Locale.ROOT);
        List<String> blocked = plugin.getConfigManager().getConfig().getStringList("blocked-commands.commands");

        if (blocked.contains(command)) {
            event.setCancelled(true);
            String warningMsg = plugin.getConfigManager().getConfig().getString("blocked-commands.warning-message", "<red>Ese comando esta bloqueado en este servidor.</red>");
            player.sendMessage(MessageParser.parse(plugin, warningMsg));

            boolean notifyStaff = plugin.getConfigManager().getConfig().getBoolean("blocked-commands.notify-staff", false);
            if (notifyStaff) {
                String notifyMsg = "<red>[Blocked-Cmd]</red> <yellow>" + player.getName() + " ha intentado usar: " + MiniMessage.miniMessage().escapeTags(event.getMessage()) + "</yellow>";
                for (Player staff : Bukkit.getOnlinePlayers()) {
                    if (staff.hasPermission("axochat.blockedcommands.notify")) {
                        staff.sendMessage(MessageParser.parse(plugin, notifyMsg));
                    }
                }
            }

            List<String> runCommands = plugin.getConfigManager().getConfig().getStringList("blocked-commands.run-commands");
            for (String cmd : runCommands) {
                // Each configured command is queued for the console through the scheduler adapter
                // with %player% replaced, after the warning and the staff notice have been sent.
                plugin.getSchedulerAdapter().run(() -> 
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()))
                );
            }
        }
    }
}
