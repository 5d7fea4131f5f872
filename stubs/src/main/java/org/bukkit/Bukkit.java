// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/** The static front over the running stand-in {@link Server}. */
public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getScheduler() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return List.copyOf(server.online.values());
    }

    public static void broadcastMessage(String message) {
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
    }

    public static Player getPlayer(String name) {
        // Exact names only here, unlike Bukkit, whose getPlayer(String) also matches by prefix.
        return getPlayerExact(name);
    }

    public static Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public static Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new OfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return new OfflinePlayer(server.known.get(uuid), uuid);
    }

    public static Inventory createInventory(Object holder, int size, String title) {
        // Ignores the holder, unlike Bukkit, whose inventory keeps it.
        return new Inventory(size, title);
    }

    public static List<World> getWorlds() {
        return List.of(server.world);
    }
}
