// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.block;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;

public final class Chest {
    private final Inventory inventory = Bukkit.createInventory(null, 27, "Chest");

    public Inventory getInventory() {
        return inventory;
    }
}
