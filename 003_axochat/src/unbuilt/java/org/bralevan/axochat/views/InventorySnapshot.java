package org.bralevan.axochat.views;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Representación inmutable del estado del inventario de un jugador en un punto exacto en el tiempo.
 * Encapsula todos los ítems del inventario principal, armadura, mano secundaria y atributos críticos
 * (salud, nivel).
 */
public class InventorySnapshot {

    private final String id;
    private final ViewType type;
    private final UUID ownerUniqueId;
    private final String ownerName;
    private final long createdAt;

    /**
     * No slot is ever null; empty or null slots are stored as AIR. For ENDERCHEST this holds the
     * ender chest slots, and for HEAD all arrays are empty.
     */
    private final ItemStack[] contents; // Inventario principal + barra rápida, o contenido del cofre de ender
    private final ItemStack[] armorContents; // Armadura equipada
    private final ItemStack offHandItem; // Stack en mano secundaria

    private final int level;
    private final double health;
    private final double maxHealth;

    /**
     * Constructor principal para la instantánea.
     *
     * @param id            ID único de la sesión de visualización.
     * @param type          Tipo de instantánea.
     * @param player        Jugador cuyo inventario será inspeccionado.
     */
    public InventorySnapshot(String id, ViewType type, Player player) {
        // Player state is read at call time. Items are cloned, so later changes to the player's
        // inventory do not alter the snapshot.
        this.id = id;
        this.type = type;
        this.ownerUniqueId = player.getUniqueId();
        this.ownerName = player.getName();
        this.createdAt = System.currentTimeMillis();

        this.level = player.getLevel();
        this.health = player.getHealth();
        // Falls back to 20.0 when the player has no max-health attribute.
        this.maxHealth = player.getAttribute(Attribute.MAX_HEALTH) != null
                ? player.getAttribute(Attribute.MAX_HEALTH).getValue()
                : 20.0;

        if (type == ViewType.ENDERCHEST) {
            ItemStack[] ec = player.getEnderChest().getContents();
            this.contents = cloneItemArray(ec);
            this.armorContents = new ItemStack[0];
            this.offHandItem = new ItemStack(Material.AIR);
        } else if (type == ViewType.HEAD) {
            // Los snapshots de cabezas no guardan inventarios
            this.contents = new ItemStack[0];
            this.armorContents = new ItemStack[0];
            this.offHandItem = new ItemStack(Material.AIR);
        } else {
            // Clonación profunda segura de los arrays de items del inventario de Bukkit
            this.contents = cloneItemArray(player.getInventory().getStorageContents());
            this.armorContents = cloneItemArray(player.getInventory().getArmorContents());
            
            // Obtener el stack de la mano secundaria
            ItemStack offHand = player.getInventory().getItemInOffHand();
            this.offHandItem = offHand.getType().isAir() ? new ItemStack(Material.AIR) : offHand.clone();
        }
    }

    /**
     * Clona de manera segura un array de ItemStack de Bukkit, previniendo errores de puntero nulos.
     *
     * @param source Array fuente de Bukkit.
     * @return Un nuevo array con clones independientes.
     */
    private static ItemStack[] cloneItemArray(ItemStack[] source) {
        // A null array becomes an empty one. The length is kept so that indices still match the
        // original slots, and null or air slots become new AIR stacks.
        if (source == null) return new ItemStack[0];
        ItemStack[] cloned = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++) {
            if (source[i] == null || source[i].getType().isAir()) {
                cloned[i] = new ItemStack(Material.AIR);
            } else {
                cloned[i] = source[i].clone();
            }
        }
        return cloned;
    }

    // Getters
    public String getId() {
        return id;
    }

    public ViewType getType() {
        return type;
    }

    public UUID getOwnerUniqueId() {
        return ownerUniqueId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public ItemStack[] getContents() {
        return cloneItemArray(contents); // Retornar clones para evitar modificaciones accidentales a la instantánea original
    }

    public ItemStack[] getArmorContents() {
        return cloneItemArray(armorContents);
    }

    public ItemStack getOffHandItem() {
        return offHandItem != null ? offHandItem.clone() : new ItemStack(Material.AIR);
    }

    public int getLevel() {
        return level;
    }

    public double getHealth() {
        return health;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    /**
     * Constructor para reconstruir una instantánea a partir de datos guardados.
     *
     * @param id            ID del snapshot.
     * @param type          Tipo de vista.
     * @param ownerUniqueId UUID del dueño.
     * @param ownerName     Nombre en texto del dueño.
     * @param createdAt     Timestamp de creación.
     * @param contents      Inventario restaurado.
     * @param armorContents Armadura restaurada.
     * @param offHandItem   Mano secundaria restaurada.
     * @param level         Nivel restaurado.
     * @param health        Vida actual restaurada.
     * @param maxHealth     Vida máxima restaurada.
     */
    public InventorySnapshot(String id, ViewType type, UUID ownerUniqueId, String ownerName, long createdAt, 
                             ItemStack[] contents, ItemStack[] armorContents, ItemStack offHandItem,
                             int level, double health, double maxHealth) {
        // Inputs are cloned, so the caller can reuse or change its arrays afterwards.
        this.id = id;
        this.type = type;
        this.ownerUniqueId = ownerUniqueId;
        this.ownerName = ownerName;
        this.createdAt = createdAt;
        this.contents = cloneItemArray(contents);
        this.armorContents = cloneItemArray(armorContents);
        this.offHandItem = offHandItem != null ? offHandItem.clone() : new ItemStack(Material.AIR);
        this.level = level;
        this.health = health;
        this.maxHealth = maxHealth;
    }

    /**
     * Evalúa si este snapshot ha expirado según el TTL indicado.
     *
     * @param ttlSeconds Tiempo de vida en segundos.
     * @return {@code true} si el tiempo de creación más el TTL es menor al tiempo actual.
     */
    public boolean isExpired(int ttlSeconds) {
        // For example, a ttl of 300 gives 300000 ms. The 1000L keeps the product a long, and
        // elapsed time exactly equal to the ttl does not count as expired.
        return (System.currentTimeMillis() - createdAt) > (ttlSeconds * 1000L);
    }

    // ──────────────────────────────────────────────────────
    // Serialización y Deserialización JSON
    // ──────────────────────────────────────────────────────

    /**
     * Serializa la instantánea a un string JSON, guardando los items como bytes de Bukkit en Base64.
     *
     * @return JSON en formato de texto.
     */
    public String toJson() {
        // Air items are written as empty strings, so the arrays keep their length and slot
        // positions through a round trip.
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("type", type.name());
        json.addProperty("ownerUniqueId", ownerUniqueId != null ? ownerUniqueId.toString() : "");
        json.addProperty("ownerName", ownerName != null ? ownerName : "");
        json.addProperty("createdAt", createdAt);
        json.addProperty("level", level);
        json.addProperty("health", health);
        json.addProperty("maxHealth", maxHealth);
        
        json.addProperty("offHandItem", itemToBase64(offHandItem));

        JsonArray contentsArray = new JsonArray();
        for (ItemStack item : contents) {
            contentsArray.add(itemToBase64(item));
        }
        json.add("contents", contentsArray);

        JsonArray armorArray = new JsonArray();
        for (ItemStack item : armorContents) {
            armorArray.add(itemToBase64(item));
        }
        json.add("armorContents", armorArray);

        return json.toString();
    }

    /**
     * Deserializa el string JSON de vuelta a un objeto {@link InventorySnapshot} inmutable.
     *
     * @param jsonString Información guardada.
     * @return Instantánea reconstruida o {@code null} en caso de fallo.
     */
    public static InventorySnapshot fromJson(String jsonString) {
        if (jsonString == null || jsonString.isBlank()) return null;
        try {
            // id, type and ownerUniqueId are required. If one is missing or malformed, the type
            // name is unknown or the text is not a JSON object, the result is null. Other fields
            // default: createdAt to now (restarting expiry), level to 0 and health to 20.0.
            JsonObject json = JsonParser.parseString(jsonString).getAsJsonObject();
            String id = json.get("id").getAsString();
            ViewType type = ViewType.valueOf(json.get("type").getAsString());
            UUID ownerUniqueId = UUID.fromString(json.get("ownerUniqueId").getAsString());
            String ownerName = json.has("ownerName") ? json.get("ownerName").getAsString() : "";
            long createdAt = json.has("createdAt") ? json.get("createdAt").getAsLong() : System.currentTimeMillis();
            int level = json.has("level") ? json.get("level").getAsInt() : 0;
            double health = json.has("health") ? json.get("health").getAsDouble() : 20.0;
            double maxHealth = json.has("maxHealth") ? json.get("maxHealth").getAsDouble() : 20.0;

            ItemStack offHand = json.has("offHandItem") ? itemFromBase64(json.get("offHandItem").getAsString()) : new ItemStack(Material.AIR);

            List<ItemStack> contentsList = new ArrayList<>();
            if (json.has("contents")) {
                for (JsonElement elem : json.getAsJsonArray("contents")) {
                    // A bad item string becomes AIR instead of failing the whole snapshot.
                    contentsList.add(itemFromBase64(elem.getAsString()));
                }
            }
            ItemStack[] contents = contentsList.toArray(new ItemStack[0]);

            List<ItemStack> armorList = new ArrayList<>();
            if (json.has("armorContents")) {
                for (JsonElement elem : json.getAsJsonArray("armorContents")) {
                    armorList.add(itemFromBase64(elem.getAsString()));
                }
            }
            ItemStack[] armorContents = armorList.toArray(new ItemStack[0]);

            return new InventorySnapshot(id, type, ownerUniqueId, ownerName, createdAt, contents, armorContents, offHand, level, health, maxHealth);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Convierte un ItemStack de Bukkit a una cadena Base64.
     *
     * @param item Item de Bukkit.
     * @return Cadena Base64 del item, o vacía si es nulo o aire.
     */
    private static String itemToBase64(ItemStack item) {
        // The empty string is the marker for an absent item and is read back as AIR.
        if (item == null || item.getType().isAir()) return "";
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    /**
     * Recupera un ItemStack de una cadena Base64.
     *
     * @param base64 Cadena Base64 del item.
     * @return ItemStack reconstruido, o aire si la cadena está vacía o no es válida.
     */
    private static ItemStack itemFromBase64(String base64) {
        // Any decoding or deserialization failure yields AIR, so one corrupt slot does not discard
        // the snapshot.
        if (base64 == null || base64.isBlank()) return new ItemStack(Material.AIR);
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            return ItemStack.deserializeBytes(bytes);
        } catch (Exception e) {
            return new ItemStack(Material.AIR);
        }
    }
}
