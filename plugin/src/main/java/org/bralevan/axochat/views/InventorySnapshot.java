/*
 * Captures a point-in-time copy of a player's inventory, ender chest or just identity and stats
 * for a view, and converts it to and from JSON. The live constructor reads the player once and
 * clones every stack, replacing null or empty slots with AIR, so later changes to the player do
 * not reach the snapshot. The getters return fresh clones for the same reason. toJson encodes each
 * item with ItemSnapshotCodec into string arrays. fromJson reverses this and returns null on any
 * parse or decode failure. isExpired lets holders drop snapshots older than a TTL.
 */
package org.bralevan.axochat.views;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class InventorySnapshot {

    private final String id;
    private final ViewType type;
    private final UUID ownerUniqueId;
    private final String ownerName;
    /**
     * Epoch milliseconds, compared against the current time in isExpired.
     */
    private final long createdAt;

    // Inventario
    private final ItemStack[] contents;
    /**
     * Empty for ENDERCHEST and HEAD snapshots.
     */
    private final ItemStack[] armorContents;
    private final ItemStack offHandItem;

    // Stats
    private final int level;
    private final double health;
    private final double maxHealth;

    public InventorySnapshot(String id, ViewType type, Player player) {
        this.id = id;
        this.type = type;
        this.ownerUniqueId = player.getUniqueId();
        this.ownerName = player.getName();
        this.createdAt = System.currentTimeMillis();
        this.level = player.getLevel();
        this.health = player.getHealth();
        // If the player has no max-health attribute instance, 20.0 is used instead.
        this.maxHealth = player.getAttribute(Attribute.MAX_HEALTH) != null ? player.getAttribute(Attribute.MAX_HEALTH).getValue() : 20.0;

        // ENDERCHEST copies only the ender chest. HEAD stores no items. Every other type copies
        // storage, armor and the off-hand item.
        if (type == ViewType.ENDERCHEST) {
            ItemStack[] ec = player.getEnderChest().getContents();
            this.contents = cloneItemArray(ec);
            this.armorContents = new ItemStack[0];
            this.offHandItem = new ItemStack(Material.AIR);
        } else if (type == ViewType.HEAD) {
            // Head type does not store contents
            this.contents = new ItemStack[0];
            this.armorContents = new ItemStack[0];
            this.offHandItem = new ItemStack(Material.AIR);
        } else {
            // Storage contents leave out the armor and off-hand slots, which are captured
            // separately below.
            this.contents = cloneItemArray(player.getInventory().getStorageContents());
            this.armorContents = cloneItemArray(player.getInventory().getArmorContents());
            ItemStack offHand = player.getInventory().getItemInOffHand();
            this.offHandItem = offHand.getType().isAir() ? new ItemStack(Material.AIR) : offHand.clone();
        }
    }

    private static ItemStack[] cloneItemArray(ItemStack[] source) {
        // A null array becomes an empty one. Otherwise the length is kept, so slot indexes line up
        // with the source.
        if (source == null) return new ItemStack[0];
        ItemStack[] cloned = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++) {
            // A null or air slot becomes a new AIR stack, so the result never holds null. For
            // example [sword, null, air] becomes [sword copy, AIR, AIR].
            if (source[i] != null && !source[i].getType().isAir()) {
                cloned[i] = source[i].clone();
            } else {
                cloned[i] = new ItemStack(Material.AIR);
            }
        }
        return cloned;
    }

    public String getId() { return id; }
    public ViewType getType() { return type; }
    public UUID getOwnerUniqueId() { return ownerUniqueId; }
    public String getOwnerName() { return ownerName; }
    public long getCreatedAt() { return createdAt; }
    /**
     * Returns a clone so callers cannot change the stored items.
     */
    public ItemStack[] getContents() { return cloneItemArray(contents); }
    public ItemStack[] getArmorContents() { return cloneItemArray(armorContents); }
    public ItemStack getOffHandItem() { return offHandItem != null ? offHandItem.clone() : new ItemStack(Material.AIR); }
    public int getLevel() { return this.level; }
    public double getHealth() { return this.health; }
    public double getMaxHealth() { return this.maxHealth; }

    public boolean isExpired(int ttlSeconds) {
        // Multiplying by 1000L does the arithmetic in long, so large TTLs do not overflow int.
        // With ttl 60 the snapshot expires once it is more than 60000 ms old.
        return (System.currentTimeMillis() - createdAt) > (ttlSeconds * 1000L);
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("type", type.name());
        json.addProperty("ownerUniqueId", ownerUniqueId != null ? ownerUniqueId.toString() : "");
        json.addProperty("ownerName", ownerName != null ? ownerName : "");
        json.addProperty("createdAt", createdAt);
        json.addProperty("level", level);
        json.addProperty("health", health);
        json.addProperty("maxHealth", maxHealth);
        
        // Serialize offhand
        json.addProperty("offHandItem", itemToBase64(this.offHandItem));
        
        // Serialize contents
        JsonArray contentsArray = new JsonArray();
        // Items are written in array order, so slot positions survive the round trip.
        for (ItemStack item : contents) {
            contentsArray.add(itemToBase64(item));
        }
        json.add("contents", contentsArray);

        // Serialize armor
        JsonArray armorArray = new JsonArray();
        for (ItemStack item : armorContents) {
            armorArray.add(itemToBase64(item));
        }
        json.add("armorContents", armorArray);

        return json.toString();
    }

    public static InventorySnapshot fromJson(String jsonString) {
        if (jsonString == null || jsonString.isBlank()) return null;
        try {
            JsonObject json = JsonParser.parseString(jsonString).getAsJsonObject();
            // id, type and ownerUniqueId are required. If any is missing or malformed, an
            // exception is thrown and the method returns null.
            String id = json.get("id").getAsString();
            ViewType type = ViewType.valueOf(json.get("type").getAsString());
            UUID ownerUniqueId = UUID.fromString(json.get("ownerUniqueId").getAsString());
            String ownerName = json.has("ownerName") ? json.get("ownerName").getAsString() : "";
            // A missing timestamp defaults to the load time, so the TTL starts again from there.
            long createdAt = json.has("createdAt") ? json.get("createdAt").getAsLong() : System.currentTimeMillis();
            int level = json.has("level") ? json.get("level").getAsInt() : 0;
            double health = json.has("health") ? json.get("health").getAsDouble() : 20.0;
            double maxHealth = json.has("maxHealth") ? json.get("maxHealth").getAsDouble() : 20.0;
            ItemStack offHand = json.has("offHandItem") ? itemFromBase64(json.get("offHandItem").getAsString()) : new ItemStack(Material.AIR);

            java.util.List<ItemStack> contentsList = new java.util.ArrayList<>();
            if (json.has("contents")) {
                // Each element must be a string. Blank entries decode to AIR, so empty slots keep
                // their position.
                for (JsonElement elem : json.getAsJsonArray("contents")) {
                    contentsList.add(itemFromBase64(elem.getAsString()));
                }
            }
            ItemStack[] contents = contentsList.toArray(new ItemStack[0]);

            java.util.List<ItemStack> armorList = new java.util.ArrayList<>();
            if (json.has("armorContents")) {
                for (JsonElement elem : json.getAsJsonArray("armorContents")) {
                    armorList.add(itemFromBase64(elem.getAsString()));
                }
            }
            ItemStack[] armorContents = armorList.toArray(new ItemStack[0]);

            return new InventorySnapshot(id, type, ownerUniqueId, ownerName, createdAt,
                    contents, armorContents, offHand, level, health, maxHealth);
        } catch (Exception e) {
            return null;
        }
    }

    // Secondary constructor for deserializing
    public InventorySnapshot(String id, ViewType type, UUID ownerUniqueId, String ownerName, long createdAt,
            ItemStack[] contents, ItemStack[] armorContents, ItemStack offHandItem, int level, double health, double maxHealth) {
        this.id = id;
        this.type = type;
        this.ownerUniqueId = ownerUniqueId;
        this.ownerName = ownerName;
        this.createdAt = createdAt;
        this.contents = cloneItemArray(contents);
        this.armorContents = cloneItemArray(armorContents);
        // A null off-hand item is stored as AIR, so getOffHandItem and toJson always have a stack
        // to work with.
        this.offHandItem = offHandItem != null ? offHandItem.clone() : new ItemStack(Material.AIR);
        this.level = level;
        this.health = health;
        this.maxHealth = maxHealth;
    }

    private static String itemToBase64(org.bukkit.inventory.ItemStack item) {
        return ItemSnapshotCodec.encode(item);
    }

    private static org.bukkit.inventory.ItemStack itemFromBase64(String base64) {
        return ItemSnapshotCodec.decode(base64);
    }
}
