/*
 * Captures copies of a held item, a player's inventory or their ender chest under short random IDs
 * so other players can open them later. Each register path clones every ItemStack at capture time,
 * so later changes to the owner's items do not reach the snapshot. open finds a snapshot by kind
 * and ID, checks axochat.view.open, and shows a new inventory built from it. Snapshots expire
 * after a configured number of seconds, never less than 30, and cleanup() removes them lazily on
 * each register and open.
 */
package org.bralevan.axochat.service;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ChatViewService {

    private static final String ALPHABET = "23456789abcdefghjkmnpqrstuvwxyz";

    private final AxoChat plugin;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, ViewSnapshot> snapshots = new ConcurrentHashMap<>();

    public ChatViewService(AxoChat plugin) {
        this.plugin = plugin;
    }

    public String registerItem(Player owner, ItemStack item) {
        // A single-row view with the item in the centre slot.
        ItemStack[] contents = new ItemStack[9];
        contents[4] = item == null ? null : item.clone();
        return register(owner, ViewKind.ITEM, contents, 9);
    }

    public String registerInventory(Player owner) {
        // A 54-slot view is large enough for the storage, armour and off-hand slots; unused slots
        // stay empty.
        return register(owner, ViewKind.INVENTORY, owner.getInventory().getContents(), 54);
    }

    public String registerEnderChest(Player owner) {
        return register(
                owner,
                ViewKind.ENDER_CHEST,
                owner.getEnderChest().getContents(),
                owner.getEnderChest().getSize()
        );
    }

    /**
     * Returns false for an unknown kind, a blank, missing or expired ID, or a kind that does not
     * match the snapshot, so the caller can report not found. Returns true once the request is
     * handled, including when a no-permission message is sent.
     */
    public boolean open(Player viewer, String kindName, String id) {
        cleanup();
        ViewKind kind = ViewKind.from(kindName);
        if (kind == null || id == null || id.isBlank()) {
            return false;
        }

        ViewSnapshot snapshot = snapshots.get(id.toLowerCase(Locale.ROOT));
        if (snapshot == null || snapshot.kind() != kind) {
            return false;
        }

        if (!viewer.hasPermission("axochat.view.open")) {
            viewer.sendMessage(MessageParser.parse(plugin, viewer,
                    plugin.getConfigManager().getConfig().getString(
                            "chat-functions.messages.view-no-permission",
                            "<red>No puedes abrir esta vista.</red>"
                    )));
            return true;
        }

        // Sizes are 9, 54 or the ender chest size, so each is a multiple of 9 as createInventory
        // needs. The holder is null, so the view is not tied to any block or player.
        Inventory inventory = Bukkit.createInventory(null, snapshot.size(), snapshot.title());
        inventory.setContents(Arrays.copyOf(snapshot.contents(), snapshot.size()));
        viewer.openInventory(inventory);
        return true;
    }

    private String register(Player owner, ViewKind kind, ItemStack[] source, int size) {
        cleanup();
        String id = newId();
        ItemStack[] contents = new ItemStack[size];
        // Copies up to the smaller of the two lengths: source slots beyond size are dropped and
        // missing ones stay null.
        for (int index = 0; index < Math.min(source.length, size); index++) {
            ItemStack item = source[index];
            contents[index] = item == null ? null : item.clone();
        }
        // Looks up chat-functions.views.<configKey>.title, for example the inventory title, falls
        // back to the kind's default, and puts the owner's name in place of %player%.
        String title = plugin.getConfigManager().getConfig().getString(
                "chat-functions.views." + kind.configKey() + ".title",
                kind.defaultTitle()
        ).replace("%player%", owner.getName());
        // Stores an absolute expiry time; cache-seconds below 30 is raised to 30, so 5 gives 30000
        // ms.
        long expiresAtMillis = System.currentTimeMillis() + Math.max(30L, plugin.getConfigManager().getConfig()
                .getLong("chat-functions.views.cache-seconds", 300L)) * 1000L;
        snapshots.put(id, new ViewSnapshot(id, kind, owner.getName(), title, contents, size, expiresAtMillis));
        return id;
    }

    private void cleanup() {
        long now = System.currentTimeMillis();
        // An entry whose expiry equals the current time is also removed.
        snapshots.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
    }

    private String newId() {
        String id;
        do {
            StringBuilder builder = new StringBuilder(8);
            for (int index = 0; index < 8; index++) {
                builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            id = builder.toString();
        } while (snapshots.containsKey(id));
        return id;
    }

    public enum ViewKind {
        ITEM("item", "Item"),
        INVENTORY("inventory", "Inventario"),
        ENDER_CHEST("enderchest", "EnderChest");

        private final String configKey;
        private final String defaultTitle;

        ViewKind(String configKey, String defaultTitle) {
            this.configKey = configKey;
            this.defaultTitle = defaultTitle;
        }

        public String configKey() {
            return configKey;
        }

        public String defaultTitle() {
            return defaultTitle;
        }

        /**
         * Case-insensitive with aliases, so "INV" gives INVENTORY and "ender_chest" gives
         * ENDER_CHEST. Unknown or null input gives null.
         */
        public static ViewKind from(String input) {
            if (input == null) {
                return null;
            }
            return switch (input.toLowerCase(Locale.ROOT)) {
                case "item" -> ITEM;
                case "inv", "inventory" -> INVENTORY;
                case "ender", "enderchest", "ender_chest" -> ENDER_CHEST;
                default -> null;
            };
        }
    }

    private record ViewSnapshot(
            String id,
            ViewKind kind,
            String ownerName,
            String title,
            ItemStack[] contents,
            int size,
            long expiresAtMillis
    ) {
    }
}
