// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.audience.Audience;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
}
