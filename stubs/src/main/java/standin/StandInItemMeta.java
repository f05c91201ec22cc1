// Stand-in server (stubs/): item meta (display name, lore, skull owner, data container), kept in
// memory and serialised as a plain map.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandInItemMeta implements SkullMeta {
    private String displayName;
    private List<String> lore;
    private String owner;
    private StandInDataContainer data = new StandInDataContainer();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName == null ? null : LegacyComponentSerializer.legacySection().deserialize(displayName); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { this.displayName = name; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean setOwningPlayer(OfflinePlayer player) {
        this.owner = player == null ? null : player.getName();
        return true;
    }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.owner = owner;
        // The clone shares this meta's data container, unlike Bukkit, where a cloned meta gets its
        // own copy of the container.
        copy.data = data;
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        // The data container is not written here, so deserialize gives a meta with an empty one,
        // while Bukkit serialises the container with the rest.
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", lore);
        }
        if (owner != null) {
            map.put("skull-owner", owner);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static StandInItemMeta deserialize(Map<String, Object> map) {
        StandInItemMeta meta = new StandInItemMeta();
        meta.displayName = (String) map.get("display-name");
        meta.lore = map.get("lore") == null ? null : new ArrayList<>((List<String>) map.get("lore"));
        meta.owner = (String) map.get("skull-owner");
        return meta;
    }
}
