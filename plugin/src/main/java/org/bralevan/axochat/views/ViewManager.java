/*
 * Captures a player's inventory or ender chest as snapshots under short random ids and keeps them
 * in a local map that expires entries by age. When the network manager is active, each new
 * snapshot is also saved there as JSON, and getSnapshot falls back to that copy on a local miss
 * and caches what it finds. createSnapshot and getSnapshot both purge expired entries first, using
 * the configured cache-seconds (default 300). buildGui turns a snapshot into a chest inventory
 * whose holder records the snapshot id, type and owner, with a slot layout chosen by view type.
 */
package org.bralevan.axochat.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.text.Text;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ViewManager {

    private final AxoChat plugin;
    /**
     * Local cache keyed by the six-character id; entries stay until cleanExpired finds them older
     * than the cache window.
     */
    private final Map<String, InventorySnapshot> snapshots = new ConcurrentHashMap<>();

    public ViewManager(AxoChat plugin) {
        this.plugin = plugin;
    }

    public String createSnapshot(Player player, ViewType type) {
        cleanExpired();

        // Ids are drawn at random without a uniqueness check, so a repeated id replaces the older
        // entry in the map.
        String id = generateRandomId();
        InventorySnapshot snapshot = new InventorySnapshot(id, type, player);
        snapshots.put(id, snapshot);

        // Also store it through the network manager if available
        if (plugin.getNetworkManager() != null && plugin.getNetworkManager().isNetworkActive()) {
            int cacheSeconds = plugin.getConfigManager().getConfig().getInt("chat-functions.views.cache-seconds", 300);
            // The remote copy gets the same cache-seconds value used for local expiry.
            plugin.getNetworkManager().saveSnapshot(id, snapshot.toJson(), cacheSeconds);
        }

        return id;
    }

    /**
     * Returns null when the id is null or neither source yields a snapshot; remote data that
     * fromJson turns into null counts as missing.
     */
    public InventorySnapshot getSnapshot(String id) {
        cleanExpired();
        if (id == null) return null;

        // Try local cache first
        InventorySnapshot snapshot = snapshots.get(id);
        if (snapshot != null) return snapshot;

        // Fall back to the network manager
        if (plugin.getNetworkManager() != null && plugin.getNetworkManager().isNetworkActive()) {
            String remoteData = plugin.getNetworkManager().getSnapshot(id);
            if (remoteData != null) {
                InventorySnapshot remoteSnapshot = InventorySnapshot.fromJson(remoteData);
                if (remoteSnapshot != null) {
                    // Storing the remote hit locally lets later lookups for this id skip the
                    // network until it expires here.
                    snapshots.put(id, remoteSnapshot);
                    return remoteSnapshot;
                }
            }
        }

        return null;
    }

    public void cleanExpired() {
        // Reads cache-seconds on every call, so the window always matches the current config
        // value.
        int cacheSeconds = plugin.getConfigManager().getConfig().getInt("chat-functions.views.cache-seconds", 300);
        snapshots.entrySet().removeIf(entry -> entry.getValue().isExpired(cacheSeconds));
    }

    public Inventory buildGui(InventorySnapshot snapshot) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        String ownerName = snapshot.getOwnerName();

        if (snapshot.getType() == ViewType.ENDERCHEST) {
            String titleFormat = config.getString("chat-functions.views.enderchest.title", "EnderChest de %player%");
            // The %player% placeholder is filled in before MiniMessage parsing, and the component
            // is then converted to a legacy string for the inventory title.
            Component title = MiniMessage.miniMessage().deserialize(titleFormat.replace("%player%", ownerName));

            AxoViewHolder holder = new AxoViewHolder(snapshot.getId(), snapshot.getType(), snapshot.getOwnerUniqueId(), ownerName);
            // Ender chest views use 27 slots (three rows) and copy contents index for index.
            Inventory gui = Bukkit.createInventory(holder, 27, Text.toLegacy(title));
            // The holder must exist before the inventory is created, so the inventory is attached
            // to it afterwards.
            holder.setInventory(gui);

            ItemStack[] contents = snapshot.getContents();
            // Copies at most 27 entries; null and air entries are skipped, and items are cloned so
            // the GUI never shares stacks with the snapshot.
            for (int i = 0; i < Math.min(contents.length, 27); i++) {
                if (contents[i] != null && !contents[i].getType().isAir()) {
                    gui.setItem(i, contents[i].clone());
                }
            }
            return gui;

        } else { // Inventory view
            String titleFormat = config.getString("chat-functions.views.inventory.title", "Inventario de %player%");
            Component title = MiniMessage.miniMessage().deserialize(titleFormat.replace("%player%", ownerName));

            AxoViewHolder holder = new AxoViewHolder(snapshot.getId(), snapshot.getType(), snapshot.getOwnerUniqueId(), ownerName);
            // Inventory views use 54 slots: 36 for items, one separator row, and one row for
            // armor, offhand and the info head.
            Inventory gui = Bukkit.createInventory(holder, 54, Text.toLegacy(title));
            holder.setInventory(gui);

            ItemStack[] contents = snapshot.getContents();

            // Rows 0-3 (slots 0-35): main inventory first, then the hotbar
            // Spigot PlayerInventory indices:
            // Hotbar: 0 to 8
            // Main Inventory: 9 to 35
            
            // row 0-2: indices 9 to 35
            for (int i = 9; i <= 35; i++) {
                // Main-inventory index i goes to GUI slot i - 9, so index 9 lands in slot 0 and
                // index 35 in slot 26; the length check guards short arrays.
                if (i < contents.length) {
                    if (contents[i] != null && !contents[i].getType().isAir()) {
                        gui.setItem(i - 9, contents[i].clone());
                    }
                }
            }

            // row 3: hotbar (indices 0 to 8)
            for (int i = 0; i <= 8; i++) {
                if (i < contents.length) {
                    if (contents[i] != null && !contents[i].getType().isAir()) {
                        // Hotbar index i goes to slot 27 + i, so index 4 lands in slot 31, the
                        // bottom item row.
                        gui.setItem(27 + i, contents[i].clone());
                    }
                }
            }

            // Row 4 (slots 36-44): Glass separator
            ItemStack separator = createGlassSeparator();
            for (int i = 36; i <= 44; i++) {
                // One separator stack fills all nine slots of row 4.
                gui.setItem(i, separator);
            }

            // Row 5 (slots 45-53):
            // Slots 45-48: armor (Helm, Chest, Legs, Boots)
            ItemStack[] armor = snapshot.getArmorContents();
            // Spigot returns armor arrays reversed: index 0 = boots, 3 = helmet
            if (armor.length >= 4) {
                // Reading the array backwards puts the helmet in slot 45 and boots in slot 48; a
                // null piece becomes an air stack, and nothing is placed if fewer than four
                // entries exist.
                gui.setItem(45, armor[3] != null ? armor[3].clone() : new ItemStack(Material.AIR));
                gui.setItem(46, armor[2] != null ? armor[2].clone() : new ItemStack(Material.AIR));
                gui.setItem(47, armor[1] != null ? armor[1].clone() : new ItemStack(Material.AIR));
                gui.setItem(48, armor[0] != null ? armor[0].clone() : new ItemStack(Material.AIR));
            }

            // Slot 49: Offhand item
            gui.setItem(49, snapshot.getOffHandItem());

            // Slot 53: Player head with stats
            gui.setItem(53, createPlayerInfoItem(snapshot));

            return gui;
        }
    }

    private static ItemStack createGlassSeparator() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A single-space name keeps the pane's hover label blank.
            Text.setDisplayName(meta, Component.text(" "));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createPlayerInfoItem(InventorySnapshot snapshot) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (meta != null) {
            // Head of the snapshot's owner, looked up by UUID
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(snapshot.getOwnerUniqueId()));
            Text.setDisplayName(meta, MiniMessage.miniMessage().deserialize("<gold><bold>" + snapshot.getOwnerName() + "</bold></gold>"));

            List<Component> lore = new ArrayList<>();
            lore.add(MiniMessage.miniMessage().deserialize("<gray>Nivel:</gray> <green>" + snapshot.getLevel() + "</green>"));
            // Health values are formatted to one decimal, for example 20.0/20.0, using the default
            // locale.
            lore.add(MiniMessage.miniMessage().deserialize("<gray>Vida:</gray> <red>" + String.format("%.1f", snapshot.getHealth()) + "/" + String.format("%.1f", snapshot.getMaxHealth()) + " ❤</red>"));
            
            Text.setLore(meta, lore);

            item.setItemMeta(meta);
        }
        return item;
    }

    private static String generateRandomId() {
        // Six picks from 31 characters give 31^6 = 887,503,681 possible ids.
        String chars = "abcdefghjkmnpqrstuvwxyz23456789"; // 31 characters, no visually similar characters
        StringBuilder sb = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            sb.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return sb.toString();
    }
}
