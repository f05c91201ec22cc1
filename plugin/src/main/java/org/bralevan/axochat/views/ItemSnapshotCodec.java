/*
 * Converts single item stacks to and from strings for snapshot storage. Encoding puts the data
 * version, material, amount and any meta into a YAML map under the key item, then Base64-encodes
 * the text behind the yaml: prefix. Null or air items become an empty string. Decoding accepts
 * that format or, without the prefix, raw Base64 bytes handed to ItemStack.deserializeBytes, and
 * wraps every failure in IllegalArgumentException.
 */
package org.bralevan.axochat.views;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class ItemSnapshotCodec {

    private static final String YAML_PREFIX = "yaml:";

    private ItemSnapshotCodec() {
    }

    public static String encode(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "";
        }

        YamlConfiguration yaml = new YamlConfiguration();
        Map<String, Object> data = new LinkedHashMap<>();
        // ItemStack.deserialize reads the v key to learn which data version the item was saved
        // under.
        data.put("v", Bukkit.getUnsafe().getDataVersion());
        data.put("type", item.getType().name());
        data.put("amount", item.getAmount());
        if (item.hasItemMeta()) {
            data.put("meta", item.getItemMeta());
        }
        yaml.set("item", data);

        return YAML_PREFIX + Base64.getEncoder().encodeToString(yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public static ItemStack decode(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            // Blank input is the counterpart of the empty string that encode returns for air.
            return new ItemStack(Material.AIR);
        }

        try {
            if (encoded.startsWith(YAML_PREFIX)) {
                byte[] bytes = Base64.getDecoder().decode(encoded.substring(YAML_PREFIX.length()));
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.loadFromString(new String(bytes, StandardCharsets.UTF_8));
                ConfigurationSection data = yaml.getConfigurationSection("item");
                if (data == null) {
                    throw new IllegalArgumentException("Snapshot does not contain an item");
                }
                return ItemStack.deserialize(data.getValues(false));
            }

            byte[] bytes = Base64.getDecoder().decode(encoded);
            // The method is looked up by reflection, so the class still loads when ItemStack has
            // no deserializeBytes. In that case the lookup throws and is wrapped below.
            return (ItemStack) ItemStack.class.getMethod("deserializeBytes", byte[].class).invoke(null, (Object) bytes);
        } catch (Exception exception) {
            throw new IllegalArgumentException("Cannot decode inventory snapshot item", exception);
        }
    }
}
