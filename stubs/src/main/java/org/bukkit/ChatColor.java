// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit;

public enum ChatColor {
    /**
     * Only BLACK, unlike Bukkit.
     */
    BLACK('0');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }
}
