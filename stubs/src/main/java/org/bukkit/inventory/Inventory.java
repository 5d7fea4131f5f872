// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.inventory;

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

    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            int left = item.amount;
            for (int i = 0; i < slots.length && left > 0; i++) {
                if (!item.isSimilar(slots[i])) continue;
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
        }
    }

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
