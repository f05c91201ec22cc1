/*
 * Lets a player open a stored inventory view by its id, as the first command argument. It looks
 * the snapshot up in the view manager, reports an expired view when none is found, and then checks
 * a permission chosen by the snapshot's view type. Only after both checks pass does it build the
 * GUI and hand the opening to the scheduler adapter for that player.
 */
package org.bralevan.axochat.command;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.AxoChat;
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
        // Non-player senders get a reply from the helper and stop here; returning true in every
        // branch keeps Bukkit from printing the command's usage text.
        Player player = CommandMessageSupport.requirePlayerSender(sender, plugin);
        if (player == null) return true;

        if (args.length < 1) {
            CommandMessageSupport.sendMiniMessage(player, plugin, "unknown-command");
            return true;
        }

        String snapshotId = args[0];
        // A null result covers both an unknown id and one that has already expired, so both get
        // the same message.
        InventorySnapshot snapshot = plugin.getViewManager().getSnapshot(snapshotId);

        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (snapshot == null) {
            String expiredMsg = config.getString("chat-functions.messages.view-expired", "<red>Esta vista ya expiró o no existe.</red>");
            player.sendMessage(MiniMessage.miniMessage().deserialize(expiredMsg));
            return true;
        }

        String requiredPermission = "";
        // Ender chest and head views have their own permission keys; every other view type falls
        // back to the inventory permission.
        if (snapshot.getType() == ViewType.ENDERCHEST) {
            requiredPermission = config.getString("chat-functions.enderchest.permission", "axochat.view.enderchest");
        } else if (snapshot.getType() == ViewType.HEAD) {
            requiredPermission = config.getString("chat-functions.head.permission", "axochat.view.head");
        } else {
            requiredPermission = config.getString("chat-functions.inventory.permission", "axochat.view.inventory");
        }

        // A permission configured as blank (or a null value) turns the check off, so anyone
        // holding the snapshot id can open that view type.
        if (requiredPermission != null && !requiredPermission.isBlank() && !player.hasPermission(requiredPermission)) {
            String noPermMsg = config.getString("chat-functions.messages.view-no-permission", "<red>No puedes abrir esta vista.</red>");
            player.sendMessage(MiniMessage.miniMessage().deserialize(noPermMsg));
            return true;
        }

        Inventory gui = plugin.getViewManager().buildGui(snapshot);
        // The GUI is built on the current thread, but only the opening of the inventory goes
        // through the scheduler adapter bound to the player.
        plugin.getSchedulerAdapter().runAt(player, () -> player.openInventory(gui));

        return true;
    }
}
