// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, ARROW, TNT, TEXT_DISPLAY, ARMOR_STAND, AREA_EFFECT_CLOUD
}
