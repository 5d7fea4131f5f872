// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public final class NamespacedKey {
    private final String value;

    public NamespacedKey(JavaPlugin plugin, String key) {
        value = plugin.getDataFolder().getName().toLowerCase(Locale.ROOT) + ":" + key;
    }

    @Override
    public String toString() {
        return value;
    }
}
