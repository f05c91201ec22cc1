// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    ItemStack[] getStorageContents();
    InventoryHolder getHolder();
}
