// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();
    boolean hasPermission(String name);
}
