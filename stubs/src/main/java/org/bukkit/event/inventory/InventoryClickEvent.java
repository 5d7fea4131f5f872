// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A click on a slot of the inventory the player has open, which is also its view. */
public class InventoryClickEvent extends Event {
    private final Player who;
    private final Inventory inventory;
    private final int slot;
    private final boolean left, shift;

    public InventoryClickEvent(Player who, Inventory inventory, int slot, boolean left, boolean shift) {
        this.who = who;
        this.inventory = inventory;
        this.slot = slot;
        this.left = left;
        this.shift = shift;
    }

    public Inventory getClickedInventory() {
        return inventory;
    }

    public Player getWhoClicked() {
        return who;
    }

    public Inventory getView() {
        return inventory;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return inventory.getItem(slot);
    }

    public boolean isLeftClick() {
        return left;
    }

    public boolean isShiftClick() {
        return shift;
    }
}
