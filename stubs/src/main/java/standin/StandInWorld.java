// Stand-in server (stubs/): a world by name; it prints the entities plug-ins spawn and remove.
package standin;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        // Only TextDisplay and ArmorStand can be spawned here; any other class throws
        // IllegalArgumentException, whereas Bukkit's World.spawn accepts any spawnable entity
        // class.
        EntityType type = clazz == TextDisplay.class ? EntityType.TEXT_DISPLAY : clazz == ArmorStand.class ? EntityType.ARMOR_STAND : null;
        if (type == null) {
            throw new IllegalArgumentException("The stand-in world cannot spawn " + clazz.getName());
        }
        StandInDisplayEntity entity = new StandInDisplayEntity(server, type, location.clone());
        T spawned = clazz.cast(entity);
        if (function != null) {
            function.accept(spawned);
        }
        server.print("world " + name, Component.text("spawned " + type.name().toLowerCase() + " \"" + entity.text() + "\" at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ()));
        return spawned;
    }

    void removed(StandInDisplayEntity entity) {
        server.print("world " + name, Component.text("removed " + entity.getType().name().toLowerCase() + " \"" + entity.text() + "\""));
    }
}
