// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit;

import java.util.Iterator;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Sound> SOUNDS = new Registry<>() {
        @Override public Sound get(NamespacedKey key) { return Bukkit.getServer().getRegistry(Sound.class).get(key); }
        @Override public Iterator<Sound> iterator() { return Bukkit.getServer().getRegistry(Sound.class).iterator(); }
    };

    T get(NamespacedKey key);
}
