// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.persistence;

import java.util.HashMap;

import org.bukkit.NamespacedKey;

/** Values kept on an item's meta, by key. */
public final class PersistentDataContainer extends HashMap<String, Object> {
    /**
     * Type ignored here; Bukkit checks it.
     */
    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        put(key.toString(), value);
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return containsKey(key.toString());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        return (T) get(key.toString());
    }
}
