// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARROW, BARRIER, BRICKS, CHEST, DIAMOND, DIAMOND_PICKAXE, EMERALD, ENDER_PEARL, GOLD_INGOT, GOLD_NUGGET,
    GRASS_BLOCK, IRON_INGOT, LIME_STAINED_GLASS_PANE, OAK_LOG, PLAYER_HEAD, RED_STAINED_GLASS_PANE, STONE;

    /**
     * No minecraft: prefix stripping here.
     */
    public static Material matchMaterial(String name) {
        return getMaterial(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
