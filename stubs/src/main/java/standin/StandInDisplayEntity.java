// Stand-in server (stubs/): a text display or armor stand spawned in a world; the world prints it
// when it is spawned and when it is removed. It renders nothing.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;

final class StandInDisplayEntity extends StandInEntity implements TextDisplay, ArmorStand {
    private final EntityType type;
    private String text = "";

    StandInDisplayEntity(StandInServer server, EntityType type, Location location) {
        super(server, type.name().toLowerCase(), UUID.randomUUID(), location);
        this.type = type;
    }

    String text() {
        return text.isEmpty() && customName() != null ? net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(customName()) : text;
    }

    @Override public EntityType getType() { return type; }
    @Override public void setText(String text) { this.text = text == null ? "" : text; }
    @Override public void remove() {
        if (isValid()) {
            super.remove();
            ((StandInWorld) getWorld()).removed(this);
        }
    }
    /**
     * From here to setMarker the setters store nothing, unlike Paper, where each changes the
     * entity.
     */
    @Override public void setShadowed(boolean shadow) { }
    @Override public void setSeeThrough(boolean seeThrough) { }
    @Override public void setTransformation(Transformation transformation) { }
    @Override public void setInterpolationDuration(int duration) { }
    @Override public void setInterpolationDelay(int ticks) { }
    @Override public void setBillboard(Billboard billboard) { }
    @Override public void setSmall(boolean small) { }
    @Override public void setMarker(boolean marker) { }
    /**
     * Fixed answers: health 20, visible even after setInvisible(true), no potion effects, and null
     * equipment, killer and attributes.
     */
    @Override public double getHealth() { return 20.0; }
    @Override public boolean isInvisible() { return false; }
    @Override public void setInvisible(boolean invisible) { }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return false; }
    @Override public EntityEquipment getEquipment() { return null; }
    @Override public Player getKiller() { return null; }
    @Override public AttributeInstance getAttribute(Attribute attribute) { return null; }
}
