/*
 * Removes configured commands from the command list a player's client receives, which hides them
 * from tab completion. This happens only when the client guard module and its prevent-tab-complete
 * option are both on and the player lacks the bypass permission.
 */
package org.bralevan.axochat.listener;

import java.util.Iterator;
import java.util.Locale;

import org.bralevan.axochat.AxoChat;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

public final class ClientGuardListener implements Listener {
    private final AxoChat plugin;

    public ClientGuardListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onCommandSend(PlayerCommandSendEvent event) {
        FileConfiguration config = securityConfig();
        if (!plugin.getModuleManager().isModuleEnabled("client-guard")) return;
        if (!config.getBoolean("client-guard.prevent-tab-complete", false)) return;

        Player player = event.getPlayer();
        if (player.hasPermission("axochat.clientguard.bypass")) return;

        // Removing through the iterator edits the event's collection in place, and that collection
        // is the list the client receives.
        Iterator<String> iterator = event.getCommands().iterator();
        while (iterator.hasNext()) {
            String command = iterator.next().toLowerCase(Locale.ROOT);
            for (String hidden : config.getStringList("client-guard.hidden-commands")) {
                // Config entries may have a leading slash and any case; for example, "/Plugins"
                // becomes "plugins" before it is compared with the lowercased command.
                String normalized = hidden.replaceFirst("^/", "").toLowerCase(Locale.ROOT);
                if (command.equals(normalized)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    private FileConfiguration securityConfig() {
        return plugin.getConfigManager().getConfig();
    }
}
