/*
 * Opens a stored inventory snapshot as a GUI for the player who runs the command, with the
 * snapshot id taken from the first argument. The id is looked up in the view manager, and a
 * missing snapshot gets a configurable expired message. The snapshot's type picks which configured
 * permission node is checked. The GUI is built and opened for the player only after that check
 * passes.
 */
package org.bralevan.axochat.command;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.text.Text;
import org.bralevan.axochat.views.InventorySnapshot;
import org.bralevan.axochat.views.ViewType;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

public class AxoViewCommand implements CommandExecutor {

    private final AxoChat plugin;

    public AxoViewCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // requirePlayerSender has already told a non-player sender that the command is
        // player-only, so a null result only needs to end the command.
        Player player = CommandMessageSupport.requirePlayerSender(sender, plugin);
        if (player == null) return true;

        // With no id there is nothing to look up, so the localized unknown-command message is sent
        // instead.
        if (args.length < 1) {
            CommandMessageSupport.sendMiniMessage(player, plugin, "unknown-command");
            return true;
        }

        String snapshotId = args[0];
        InventorySnapshot snapshot = plugin.getViewManager().getSnapshot(snapshotId);
        FileConfiguration config = plugin.getConfigManager().getConfig();

        if (snapshot == null) {
            // The fallback text is used only when the config has no entry at this path.
            String expiredMsg = config.getString("chat-functions.messages.view-expired", "<red>Esta vista ya expiró o no existe.</red>");
            Text.send(player, MiniMessage.miniMessage().deserialize(expiredMsg));
            return true;
        }

        // Permission enforcement
        String requiredPermission = "";
        // ENDERCHEST and HEAD each have their own node, and every other type falls back to the
        // inventory node.
        if (snapshot.getType() == ViewType.ENDERCHEST) {
            requiredPermission = config.getString("chat-functions.enderchest.permission", "axochat.view.enderchest");
        } else if (snapshot.getType() == ViewType.HEAD) {
            requiredPermission = config.getString("chat-functions.head.permission", "axochat.view.head");
        } else {
            requiredPermission = config.getString("chat-functions.inventory.permission", "axochat.view.inventory");
        }

        // A null or blank node skips the check, so any player can open that view type.
        if (requiredPermission != null && !requiredPermission.isBlank() && !player.hasPermission(requiredPermission)) {
            String noPermMsg = config.getString("chat-functions.messages.view-no-permission", "<red>No puedes abrir esta vista.</red>");
            Text.send(player, MiniMessage.miniMessage().deserialize(noPermMsg));
            return true;
        }

        // Build GUI and open it through the scheduler adapter for this player
        Inventory gui = plugin.getViewManager().buildGui(snapshot);
        // The inventory is built here, but the open is handed to the scheduler adapter for this
        // player rather than called directly.
        plugin.getSchedulerAdapter().runAt(player, () -> player.openInventory(gui));

        // Returning true on every path means Bukkit never prints this command's usage text.
        return true;
    }
}
