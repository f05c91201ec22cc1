// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit;

public interface Registry<T extends Keyed> {
    Registry<Sound> SOUNDS = key -> Bukkit.getServer().getRegistry(Sound.class).get(key);

    T get(NamespacedKey key);
}
