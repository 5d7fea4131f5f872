// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.OfflinePlayer;

/**
 * In Bukkit this is an interface.
 */
public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public void setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
    }

    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) map.put("owner", owner.getUniqueId().toString());
        return map;
    }
}
