// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A plain class here, where Bukkit's ItemMeta is an interface; clone copies the lore and data map,
 * and deserialize rebuilds a meta from the map serialize writes.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.data = new PersistentDataContainer();
            copy.data.putAll(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", displayName);
        if (lore != null) map.put("lore", lore);
        if (!data.isEmpty()) map.put("data", new LinkedHashMap<>(data));
        return map;
    }

    /** A head's meta is a {@link SkullMeta}. */
    public static ItemMeta deserialize(Material type, Map<?, ?> map) {
        ItemMeta meta = type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
        meta.displayName = (String) map.get("name");
        if (map.get("lore") instanceof List<?> lines) meta.lore = new ArrayList<>(lines.stream().map(String::valueOf).toList());
        if (map.get("data") instanceof Map<?, ?> values) values.forEach((k, v) -> meta.data.put(String.valueOf(k), v));
        if (map.get("owner") instanceof String owner) ((SkullMeta) meta).setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(owner)));
        return meta;
    }
}
