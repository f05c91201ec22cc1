// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.entity;

public interface TextDisplay extends Display {
    void setText(String text);
    void setShadowed(boolean shadow);
    void setSeeThrough(boolean seeThrough);
}
