// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = () -> NamespacedKey.minecraft("max_health");
}
