// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, Attributable, ProjectileSource {
    double getHealth();
    boolean isInvisible();
    void setInvisible(boolean invisible);
    boolean hasPotionEffect(PotionEffectType type);
    EntityEquipment getEquipment();
    Player getKiller();
}
