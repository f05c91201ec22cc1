// Stand-in server (stubs/): an inventory of item slots (a player's, an ender chest, or one a
// plug-in creates).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInInventory implements PlayerInventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    /** "2 STONE, 1 BREAD" or "nothing". */
    String describe() {
        List<String> items = new ArrayList<>();
        for (ItemStack item : slots) {
            if (item != null) {
                items.add(item.getAmount() + " " + item.getType());
            }
        }
        return items.isEmpty() ? "nothing" : String.join(", ", items);
    }

    @Override public int getSize() { return slots.length; }
    @Override public synchronized void setItem(int index, ItemStack item) { slots[index] = item; }
    @Override public synchronized ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }
    @Override public synchronized void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        // Items past the inventory's size are dropped silently; Bukkit rejects a longer array with
        // IllegalArgumentException.
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length));
    }
    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), Math.min(36, slots.length)); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public ItemStack[] getArmorContents() { return slots.length >= 40 ? Arrays.copyOfRange(getContents(), 36, 40) : new ItemStack[4]; }
    // As on Paper, an empty hand is an AIR stack, never null.
    @Override public ItemStack getItemInMainHand() { return slots[0] != null ? slots[0] : new ItemStack(Material.AIR); }
    @Override public ItemStack getItemInOffHand() { return slots.length > 40 && slots[40] != null ? slots[40] : new ItemStack(Material.AIR); }
}
