// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Set once by the stand-in server before any plug-in loads. */
    public static void setServer(Server server) {
        // Each call replaces the server here, while Paper throws UnsupportedOperationException
        // once a server is already set.
        Bukkit.server = server;
    }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static boolean isOwnedByCurrentRegion(Entity entity) { return server.isOwnedByCurrentRegion(entity); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ItemFactory getItemFactory() { return server.getItemFactory(); }
    @SuppressWarnings("deprecation")
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
}
