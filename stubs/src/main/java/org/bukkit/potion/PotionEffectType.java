// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType INVISIBILITY = new PotionEffectType(NamespacedKey.minecraft("invisibility")) { };

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() { return key; }
}
