// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

/** Slots holding copies of what is put in; it is its own view, and a player's inventory (slot 0 the main hand) as well. */
public class Inventory {
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        slots = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    /** Gives back, by the index of each item given, what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int left = item.amount;
            for (int i = 0; i < slots.length && left > 0; i++) {
                if (!item.isSimilar(slots[i])) continue;
                // Every stack here tops out at 64 whatever the material, whereas Bukkit fills only
                // up to each item's own maximum stack size, such as 16 or 1.
                int moved = Math.min(left, 64 - slots[i].amount);
                slots[i].amount += moved;
                left -= moved;
            }
            for (int i = 0; i < slots.length && left > 0; i++) {
                if (slots[i] != null) continue;
                slots[i] = item.clone();
                slots[i].amount = Math.min(left, 64);
                left -= slots[i].amount;
            }
            if (left == 0) continue;
            leftover.put(n, item.clone());
            leftover.get(n).amount = left;
        }
        return leftover;
    }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) return i;
        return -1;
    }

    /**
     * This returns nothing, unlike Bukkit, whose removeItem gives back, by index, what could not
     * be removed.
     */
    public void removeItem(ItemStack... items) {
        for (ItemStack item : items) {
            int left = item.amount;
            for (int i = 0; i < slots.length && left > 0; i++) {
                if (!item.isSimilar(slots[i])) continue;
                int taken = Math.min(left, slots[i].amount);
                slots[i].amount -= taken;
                left -= taken;
                if (slots[i].amount == 0) slots[i] = null;
            }
        }
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int count = 0;
        for (ItemStack slot : slots) if (item.isSimilar(slot)) count += slot.amount;
        return count >= amount;
    }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = slots[i] == null ? null : slots[i].clone();
        return contents;
    }

    public ItemStack getItemInMainHand() {
        return slots[0] == null ? new ItemStack(Material.AIR) : slots[0];
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
