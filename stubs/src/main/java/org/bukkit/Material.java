// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit;

import java.util.Locale;

/** The constants the plug-in names, plus a few everyday items for the stand-in server's players. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, PLAYER_HEAD, GRAY_STAINED_GLASS_PANE,
    STONE, DIRT, DIAMOND_SWORD, DIAMOND_PICKAXE, BREAD, WRITTEN_BOOK;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
