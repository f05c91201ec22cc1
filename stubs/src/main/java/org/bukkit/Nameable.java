// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {
    Component customName();
    void setCustomName(String name);
}
