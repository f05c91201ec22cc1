// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setSmall(boolean small);
    void setMarker(boolean marker);
}
