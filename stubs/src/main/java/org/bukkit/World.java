// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;

public interface World {
    String getName();
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
}
