// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** An online player; everything it receives, and each teleport and opened inventory, is recorded in received(). */
public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private final List<String> received = new ArrayList<>();
    private final Inventory inventory = new Inventory(36, "Crafting");
    private Inventory open;
    private Location location;
    private String displayName, playerListName;

    public Player(Server server, String name, Location location) {
        super(name);
        this.server = server;
        this.location = location;
        displayName = playerListName = name;
    }

    /** Records a line as the player sees it, without colour codes, and prints it on the console. */
    public void receive(String line) {
        String plain = ChatColor.stripColor(line);
        received.add(plain);
        if (server.out != null) server.out.println(getName() + ": " + plain);
    }

    public List<String> received() {
        return received;
    }

    public boolean isOp() {
        return server.ops.contains(getName());
    }

    /** An op has every permission, others none. */
    public boolean hasPermission(String permission) {
        return isOp();
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public final class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            receive("[" + type + "] " + BaseComponent.toPlainText(components));
        }
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * This is always the first world, whatever the player's location says; Bukkit gives the world
     * the player is in.
     */
    public World getWorld() {
        return Bukkit.getWorlds().get(0);
    }

    /**
     * No teleport event is fired here, unlike Bukkit.
     */
    public void teleport(Location to) {
        location = to.clone();
        receive("[teleport] " + location);
    }

    /** Walks to a place; a cancelled move, or one set back to where it came from, leaves the player there. */
    public void move(Location to) {
        PlayerMoveEvent event = server.fire(new PlayerMoveEvent(this, getLocation(), to));
        if (!event.isCancelled()) location = event.getTo().clone();
        receive("[at] " + location);
    }

    public void kickPlayer(String reason) {
        receive("[kicked] " + reason);
        server.quit(getName());
    }

    public void setPlayerListName(String name) {
        playerListName = name;
    }

    public String getPlayerListName() {
        return playerListName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void openInventory(Inventory inventory) {
        open = inventory;
        show(inventory);
    }

    /** Prints an inventory's title and each filled slot. */
    public void show(Inventory inventory) {
        receive("[inventory] " + inventory.getTitle());
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) receive("  " + i + ": " + contents[i]);
    }

    public void closeInventory() {
        if (open == null) return;
        Inventory closed = open;
        open = null;
        server.fire(new InventoryCloseEvent(this, closed));
    }

    /** With nothing open, the player's own inventory, whose title is none of the plug-in's. */
    public Inventory getOpenInventory() {
        return open != null ? open : inventory;
    }

    public boolean performCommand(String command) {
        return server.command(this, command);
    }
}
