// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Chest;

/** One flat world: grass at y 64 on stone down to y -64, air above; blocks that are set stay. */
public final class World {
    private final String name;
    private final Map<String, Material> types = new HashMap<>();
    private final Map<String, Chest> chests = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 65, 0);
    }

    public Block getHighestBlockAt(int x, int z) {
        int y = 319;
        while (y > -64 && new Block(x, y, z).getType() == Material.AIR) y--;
        return new Block(x, y, z);
    }

    public final class Block {
        private final int x, y, z;

        Block(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private String key() {
            return x + "," + y + "," + z;
        }

        public Material getType() {
            return types.getOrDefault(key(), y == 64 ? Material.GRASS_BLOCK : y < 64 && y >= -64 ? Material.STONE : Material.AIR);
        }

        public void setType(Material type) {
            types.put(key(), type);
            if (type == Material.CHEST) chests.put(key(), new Chest());
            else chests.remove(key());
        }

        public Location getLocation() {
            return new Location(World.this, x, y, z);
        }

        /** This world has no water or lava. */
        public boolean isLiquid() {
            return false;
        }

        /**
         * Anything but a chest gives null in this stub; Bukkit gives a BlockState for every block.
         */
        public Chest getState() {
            return chests.get(key());
        }
    }
}
