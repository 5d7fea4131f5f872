// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Location {
    private final World world;
    private double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getY() {
        return y;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location subtract(double dx, double dy, double dz) {
        return add(-dx, -dy, -dz);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    public World.Block getBlock() {
        return world.new Block(getBlockX(), (int) Math.floor(y), getBlockZ());
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "Location");
        map.put("world", world.getName());
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        return map;
    }

    public static Location deserialize(Map<?, ?> map) {
        World world = Bukkit.getWorlds().stream().filter(w -> w.getName().equals(map.get("world"))).findFirst().orElse(null);
        return new Location(world, ((Number) map.get("x")).doubleValue(), ((Number) map.get("y")).doubleValue(), ((Number) map.get("z")).doubleValue());
    }

    @Override
    public String toString() {
        // Only the three coordinates to one decimal, unlike Bukkit's Location, whose text names
        // the world and each field.
        return String.format("%.1f %.1f %.1f", x, y, z);
    }
}
