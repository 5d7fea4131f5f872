/*
 * Gates players behind a password login, then runs jobs, a shop, homes, warps, teleport requests,
 * kits, clans, an auction house, vaults and punishments. onEnable loads ten YAML files into config
 * fields, registers this class as listener and starts three timers; later reads and writes use the
 * in-memory configs, which reach disk only through saveAll. onCommand admits only login and
 * register until the player's UUID is in the authenticated set, then dispatches to per-feature
 * handlers. Menus are inventories recognised by title on click, with IDs carried in lore lines or
 * persistent-data tags. Session state lives in concurrent maps keyed by player UUID.
 */
package org.britetro.serverSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as both the plugin's main class and the only listener it registers, so every event
 * handler below shares the same config fields and session maps.
 */
public final class ServerSystem extends JavaPlugin implements Listener {
    /**
     * Message templates use & colour codes that format turns into section-sign codes just before
     * sending.
     */
    private static final String MSG_NO_PERMS = "&cYou do not have permission to execute this command.";
    private static final String MSG_PLAYER_OFFLINE = "&cPlayer is offline.";
    private static final String MSG_MUST_LOGIN = "&cYou must log in to your account first!";
    private static final String MSG_BONUS = "&6[Bonus] &aYou received $50 for 30 minutes of playtime!";
    private static final String MSG_INVALID_NUMBER = "&cPlease enter a valid number.";
    /**
     * Key fragments joined around a player UUID to address database.yml and permissions.yml, e.g.
     * P_USERS + uuid + P_BALANCE gives users.<uuid>.balance.
     */
    private static final String P_USERS = "users.";
    private static final String P_BALANCE = ".balance";
    private static final String P_PASSWORD = ".password";
    private static final String P_PERMS = ".permissions";
    private static final String P_HOME = ".home";
    private static final String P_JOB = ".job";
    /**
     * Ends in a dot because a kit name and a field follow, as in
     * users.<uuid>.kits.starter.last-used.
     */
    private static final String P_KITS = ".kits.";
    private static final String P_IGNORED = ".ignored";
    /**
     * Marks the stored hash format pbkdf2$<iterations>$<base64 salt>$<base64 hash>; a stored
     * password without this prefix is compared as plain text by verifyPassword and replaced by a
     * hash on the next good login.
     */
    private static final String PASSWORD_HASH_PREFIX = "pbkdf2$";
    /**
     * Parameters for new hashes only; the iteration count is written into each stored string and
     * the key length is taken from the stored hash, so changing these does not stop older entries
     * from verifying.
     */
    private static final int PASSWORD_ITERATIONS = 65536;
    private static final int PASSWORD_SALT_BYTES = 16;
    private static final int PASSWORD_KEY_BITS = 256;
    /**
     * One SecureRandom reused for every salt.
     */
    private final SecureRandom passwordRandom = new SecureRandom();
    /**
     * Set in loadFiles and reused by saveAll, so saves go to whatever paths loadFiles last chose.
     */
    private File dataFile, permsFile, kitsFile, warpsFile, clansFile, shopFile, punishmentsFile, pwarpsFile, auctionFile, vaultsFile;
    /**
     * In-memory copies of the files above; loadFiles replaces them, so anything set here and not
     * yet written by saveAll is lost on reload.
     */
    private FileConfiguration dataConfig, permsConfig, kitsConfig, warpsConfig, clansConfig, shopConfig, punishmentsConfig, pwarpsConfig, auctionConfig, vaultsConfig;
    /**
     * UUIDs that passed /login or /register this session; it is not saved and onJoin removes the
     * player, so each connection needs a new login. onChat also reads it from the asynchronous
     * chat thread.
     */
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();
    /**
     * Player UUID to kit name while a kit-creation inventory is open; onInvClose removes the entry
     * and stores that inventory as the kit.
     */
    private final Map<UUID, String> activeKitCreation = new ConcurrentHashMap<>();
    /**
     * Keyed by the request's target with the requester as value, so a target holds one pending
     * request and a newer /tpa replaces the older one.
     */
    private final Map<UUID, UUID> tpaRequests = new ConcurrentHashMap<>();
    /**
     * Send time in milliseconds for each entry in tpaRequests, checked against the 60-second
     * window in /tpaccept and by the five-minute cleanup task.
     */
    private final Map<UUID, Long> tpaRequestTime = new ConcurrentHashMap<>();
    /**
     * Destination for /back: written before teleports and on death, removed once /back uses it and
     * when the player joins.
     */
    private final Map<UUID, Location> lastLocation = new ConcurrentHashMap<>();
    /**
     * Seconds of logged-in time since the last playtime bonus, counted by the one-second task and
     * reset to 0 when it reaches 1800.
     */
    private final Map<UUID, Long> playTime = new ConcurrentHashMap<>();
    /**
     * Failed /login count per player; the fifth failure kicks, and success, kick and rejoin all
     * clear it.
     */
    private final Map<UUID, Integer> loginAttempts = new ConcurrentHashMap<>();
    /**
     * Epoch seconds of each player's last /rtp.
     */
    private final Map<UUID, Long> rtpCooldowns = new ConcurrentHashMap<>();
    /**
     * Conversation partner for /r; handleMessageCommand sets it for both sender and receiver.
     */
    private final Map<UUID, UUID> lastMessageSender = new ConcurrentHashMap<>();
    /**
     * Vault number each player has open; onInvClose removes it and saves that inventory under
     * vaults.<uuid>.<number>.
     */
    private final Map<UUID, Integer> openVaults = new ConcurrentHashMap<>();
    /**
     * Five failed logins end in a kick; /rtp is limited to once per 60 seconds.
     */
    private static final int MAX_LOGIN_ATTEMPTS = 5;
    private static final long RTP_COOLDOWN_SECONDS = 60L;
    /**
     * Key fragments for clans.yml, which holds clans.<name>.owner, .members, .home and .balance,
     * plus a top-level invites.<uuid> entry naming the clan that invited that player.
     */
    private static final String P_CLANS = "clans.";
    private static final String P_CLAN_MEMBERS = ".members";
    private static final String P_CLAN_OWNER = ".owner";
    private static final String P_CLAN_HOME = ".home";
    private static final String P_CLAN_INVITES = "invites.";
    private static final String P_CLAN_BALANCE = ".balance";
    /**
     * Persistent-data keys, created in onEnable, that tag auction menu items with their listing ID
     * or collection-entry ID so a click maps back to its config entry without parsing lore.
     */
    private NamespacedKey auctionIdKey;
    private NamespacedKey collectIdKey;
    /**
     * Creates the keys and data folder, then loads files before registering events and starting
     * timers, since all of these read the configs.
     */
    @Override
    public void onEnable() {
        auctionIdKey = new NamespacedKey(this, "auction_listing_id");
        collectIdKey = new NamespacedKey(this, "auction_collect_id");
        // A failed mkdirs is only logged; loadFiles still runs and logs its own failures to create
        // files in the missing folder.
        if (!getDataFolder().exists()) {
            if (!getDataFolder().mkdirs()) {
                getLogger().severe("Could not create plugin data folder!");
            }
        }
        // Must come before registerEvents and the timers because their code reads dataConfig and
        // the other configs without null checks.
        loadFiles();
        getServer().getPluginManager().registerEvents(this, this);
        // Runs every second: login reminder, playtime bonus and void rescue
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Tags are refreshed each second so group and clan prefixes catch up with changes
                // made elsewhere.
                updatePlayerTags(p);
                UUID uuid = p.getUniqueId();
                if (!authenticated.contains(uuid)) {
                    // Whether users.<uuid> exists picks the login hint or the register hint on the
                    // action bar.
                    boolean hasAcc = dataConfig.contains(P_USERS + uuid);
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                            new TextComponent(format(hasAcc ? "&6&lLOGIN: &f/login <password>" : "&6&lREGISTER: &f/register <password>")));
                } else {
                    // One increment per run is one second because the period is 20 ticks; after
                    // 1800 runs, 30 minutes, the player gets 50 and the count starts over. No
                    // scheduleSave follows, so the bonus reaches disk with the next save from any
                    // source.
                    playTime.put(uuid, playTime.getOrDefault(uuid, 0L) + 1);
                    if (playTime.get(uuid) >= 1800) {
                        addMoney(p.getUniqueId(), 50);
                        playTime.put(uuid, 0L);
                        msg(p, MSG_BONUS);
                    }
                }
                // Applies to every online player, logged in or not, once they drop below Y -64.
                if (p.getLocation().getY() < -64) p.teleport(p.getWorld().getSpawnLocation());
            }
        }, 20L, 20L);
        // Broadcasts a warning after a 12000-tick first delay and then every 72000 ticks (one
        // hour); each warning schedules the chest 12000 ticks (ten minutes) later, so the first
        // chest appears twenty minutes after enable.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            Bukkit.broadcastMessage(format("&6[!] &eA treasure chest will appear in 10 minutes!"));
            // Passing null makes spawnChest pick a random spot in the first world.
            Bukkit.getScheduler().runTaskLater(this, () -> spawnChest(null), 12000L);
        }, 12000L, 72000L);
        // Every 6000 ticks (five minutes) writes all files and drops teleport requests older than
        // 60 seconds together with their timestamps.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            saveAll();
            getLogger().info("All configuration files have been saved.");
            long currentTime = System.currentTimeMillis();
            tpaRequests.entrySet().removeIf(entry -> {
                // A request with no timestamp counts as sent at epoch 0 and is removed.
                if (currentTime - tpaRequestTime.getOrDefault(entry.getKey(), 0L) > 60000) {
                    tpaRequestTime.remove(entry.getKey());
                    return true;
                }
                return false;
            });
        }, 6000L, 6000L);
    }

    /**
     * Points each file field at the data folder, creates missing files, loads all ten configs and
     * seeds the permission groups on first run; /system reload calls it again.
     */
    private void loadFiles() {
        dataFile = new File(getDataFolder(), "database.yml");
        permsFile = new File(getDataFolder(), "permissions.yml");
        kitsFile = new File(getDataFolder(), "kits.yml");
        warpsFile = new File(getDataFolder(), "warps.yml");
        clansFile = new File(getDataFolder(), "clans.yml");
        shopFile = new File(getDataFolder(), "shop.yml");
        punishmentsFile = new File(getDataFolder(), "punishments.yml");
        pwarpsFile = new File(getDataFolder(), "playerwarps.yml");
        auctionFile = new File(getDataFolder(), "auction.yml");
        vaultsFile = new File(getDataFolder(), "vaults.yml");
        // One IOException stops the remaining creations, but the loads below still run for every
        // file.
        try {
            if (!dataFile.exists()) {
                if (!dataFile.createNewFile()) getLogger().warning("Could not create database.yml");
            }
            if (!permsFile.exists()) {
                if (!permsFile.createNewFile()) getLogger().warning("Could not create permissions.yml");
            }
            if (!kitsFile.exists()) {
                if (!kitsFile.createNewFile()) getLogger().warning("Could not create kits.yml");
            }
            if (!warpsFile.exists()) {
                if (!warpsFile.createNewFile()) getLogger().warning("Could not create warps.yml");
            }
            if (!clansFile.exists()) {
                if (!clansFile.createNewFile()) getLogger().warning("Could not create clans.yml");
            }
            if (!pwarpsFile.exists()) {
                if (!pwarpsFile.createNewFile()) getLogger().warning("Could not create playerwarps.yml");
            }
            if (!auctionFile.exists()) {
                if (!auctionFile.createNewFile()) getLogger().warning("Could not create auction.yml");
            }
            if (!vaultsFile.exists()) {
                if (!vaultsFile.createNewFile()) getLogger().warning("Could not create vaults.yml");
            }
            // shop.yml is the only file given starter content instead of being created empty.
            if (!shopFile.exists()) {
                createDefaultShopConfig();
            }
            if (!punishmentsFile.exists()) {
                if (!punishmentsFile.createNewFile()) getLogger().warning("Could not create punishments.yml");
            }
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "An error occurred while creating configuration files.", e);
        }
        // Replacing the config objects here is what lets /system reload pick up edits made to the
        // files on disk.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        permsConfig = YamlConfiguration.loadConfiguration(permsFile);
        kitsConfig = YamlConfiguration.loadConfiguration(kitsFile);
        warpsConfig = YamlConfiguration.loadConfiguration(warpsFile);
        clansConfig = YamlConfiguration.loadConfiguration(clansFile);
        shopConfig = YamlConfiguration.loadConfiguration(shopFile);
        punishmentsConfig = YamlConfiguration.loadConfiguration(punishmentsFile);
        pwarpsConfig = YamlConfiguration.loadConfiguration(pwarpsFile);
        auctionConfig = YamlConfiguration.loadConfiguration(auctionFile);
        vaultsConfig = YamlConfiguration.loadConfiguration(vaultsFile);
        // The groups are written only when the default prefix is missing, so later edits to
        // permissions.yml are kept.
        if (!permsConfig.contains("groups.default.prefix")) {
            permsConfig.set("groups.default.prefix", "&7[Player] ");
            // Non-operators read this list through hasPerm; it includes system.pwarp.limit.1 but
            // no system.pv.amount entry.
            permsConfig.set("groups.default.permissions", Arrays.asList(
                    "system.auth", "system.job", "system.rtp", "system.money", "system.pay", "system.home",
                    "system.tpa", "system.kit.use", "system.warp", "system.back", "system.clan.use", "system.msg",
                    "system.ignore", "system.auction.use", "system.auction.sell", "system.pv.use",
                    "system.pwarp.use", "system.pwarp.create", "system.pwarp.limit.1"
            ));
            // The admin prefix is what updatePlayerTags shows for operators.
            permsConfig.set("groups.admin.prefix", "&4[Admin] ");
            permsConfig.set("groups.admin.permissions", Arrays.asList(
                    "system.admin.perms", "system.admin.chest", "system.kit.admin", "system.balance.others",
                    "system.admin.eco", "system.admin.warp", "system.reload", "system.admin.punish",
                    "system.pwarp.limit.10", "system.pv.amount.50"
            ));
            try {
                permsConfig.save(permsFile);
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not save default permissions file.", e);
            }
        }
    }

    /**
     * createNewFile returns false when the file exists, so an existing shop.yml is left untouched.
     * The keys follow the layout the shop menus and handleShopTransaction read:
     * categories.<key>.name and .item for the category icon, and .items.<itemKey>.material, .buy
     * and .sell per product.
     */
    private void createDefaultShopConfig() throws IOException {
        if (!shopFile.createNewFile()) return;
        FileConfiguration shopCfg = YamlConfiguration.loadConfiguration(shopFile);
        shopCfg.set("categories.blocks.name", "&cBuilding Blocks");
        shopCfg.set("categories.blocks.item", "BRICKS");
        shopCfg.set("categories.blocks.items.stone.material", "STONE");
        shopCfg.set("categories.blocks.items.stone.buy", 10.0);
        shopCfg.set("categories.blocks.items.stone.sell", 2.0);
        shopCfg.set("categories.ores.name", "&bOres & Resources");
        shopCfg.set("categories.ores.item", "DIAMOND");
        shopCfg.set("categories.ores.items.diamond.material", "DIAMOND");
        shopCfg.set("categories.ores.items.diamond.buy", 100.0);
        shopCfg.set("categories.ores.items.diamond.sell", 50.0);
        shopCfg.save(shopFile);
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
    }

    /**
     * Writes every config one last time, subject to saveAll's rule for configs with no keys.
     */
    @Override
    public void onDisable() {
        saveAll();
    }

    /**
     * A config whose root has no keys is not written, so its file keeps what it last held on disk.
     * All ten saves share one try, so an IOException on one file skips the files after it.
     */
    private void saveAll() {
        try {
            if (dataConfig != null && !dataConfig.getKeys(false).isEmpty()) dataConfig.save(dataFile);
            if (permsConfig != null && !permsConfig.getKeys(false).isEmpty()) permsConfig.save(permsFile);
            if (kitsConfig != null && !kitsConfig.getKeys(false).isEmpty()) kitsConfig.save(kitsFile);
            if (warpsConfig != null && !warpsConfig.getKeys(false).isEmpty()) warpsConfig.save(warpsFile);
            if (clansConfig != null && !clansConfig.getKeys(false).isEmpty()) clansConfig.save(clansFile);
            if (shopConfig != null && !shopConfig.getKeys(false).isEmpty()) shopConfig.save(shopFile);
            if (punishmentsConfig != null && !punishmentsConfig.getKeys(false).isEmpty())
                punishmentsConfig.save(punishmentsFile);
            if (pwarpsConfig != null && !pwarpsConfig.getKeys(false).isEmpty()) pwarpsConfig.save(pwarpsFile);
            if (auctionConfig != null && !auctionConfig.getKeys(false).isEmpty()) auctionConfig.save(auctionFile);
            if (vaultsConfig != null && !vaultsConfig.getKeys(false).isEmpty()) vaultsConfig.save(vaultsFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "An error occurred while saving configuration files.", e);
        }
    }

    /**
     * Turns each & into the section sign used for colour codes, e.g. "&aHi" becomes "§aHi"; null
     * yields an empty string, so getString results can be passed straight in.
     */
    private String format(String s) {
        return s == null ? "" : s.replace("&", "§");
    }

    /**
     * Skips a null sender and returns true in every case, so handlers can end with return msg(...)
     * and Bukkit treats the command as handled rather than printing its usage.
     */
    private boolean msg(CommandSender sender, String s) {
        if (sender != null) sender.sendMessage(format(s));
        return true;
    }

    /**
     * Operators get the admin prefix and everyone else the default one, with the clan tag in
     * front: an operator in clan Wolves shows as "§c[Wolves]§r §4[Admin] Name". The group prefix
     * is formatted before joining, so the second format call only converts the clan tag's codes.
     */
    private void updatePlayerTags(Player p) {
        String groupPrefix = format(p.isOp() ? permsConfig.getString("groups.admin.prefix") : permsConfig.getString("groups.default.prefix"));
        String clanTag = getPlayerClanTag(p.getUniqueId());
        String finalTag = format(clanTag + groupPrefix);
        p.setPlayerListName(finalTag + p.getName());
        p.setDisplayName(finalTag + p.getName());
    }

    /**
     * Operators pass every check. Otherwise a permission counts if listed under
     * users.<uuid>.permissions in permissions.yml, in the group list below or through Bukkit's own
     * permission check; since operators have already returned, the group lookup reads the default
     * list.
     */
    private boolean hasPerm(Player p, String perm) {
        if (p.isOp()) {
            return true;
        }
        List<String> userPerms = permsConfig.getStringList(P_USERS + p.getUniqueId() + P_PERMS);
        List<String> groupPerms = permsConfig.getStringList(p.isOp() ? "groups.admin.permissions" : "groups.default.permissions");
        return userPerms.contains(perm) || groupPerms.contains(perm) || p.hasPermission(perm);
    }

    /**
     * Keeps one location per player; each call overwrites the previous /back target.
     */
    private void recordLastLocation(Player p) {
        lastLocation.put(p.getUniqueId(), p.getLocation());
    }

    /**
     * Read-modify-write on users.<uuid>.balance, with a missing balance read as 0.0; a negative
     * amount subtracts. It does not save, so callers decide when to call scheduleSave.
     */
    private void addMoney(UUID uuid, double amount) {
        double current = dataConfig.getDouble(P_USERS + uuid + P_BALANCE, 0.0);
        dataConfig.set(P_USERS + uuid + P_BALANCE, current + amount);
    }

    /**
     * The switch is on cmd.getName(), the registered command name, not the typed label, and a case
     * returns false only where Bukkit should print the plugin.yml usage.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Only players reach the switch; the console gets true and no message.
        if (!(sender instanceof Player p)) return true;
        UUID uuid = p.getUniqueId();
        // Before login only /login and /register are accepted; any other command answers with the
        // login reminder.
        if (!cmd.getName().equalsIgnoreCase("login") && !cmd.getName().equalsIgnoreCase("register") && !authenticated.contains(uuid)) {
            return msg(p, MSG_MUST_LOGIN);
        }
        switch (cmd.getName().toLowerCase(Locale.ROOT)) {
            case "register" -> {
                if (!hasPerm(p, "system.auth")) return msg(p, MSG_NO_PERMS);
                // Checks for an existing password, not an existing users.<uuid> entry, so a player
                // with stored data but no password can still register.
                if (dataConfig.contains(P_USERS + uuid + P_PASSWORD)) return msg(p, "&cAccount already exists.");
                // Returning false makes Bukkit show the usage text. Only args[0] is used, so a
                // password cannot contain spaces.
                if (args.length < 1) return false;
                dataConfig.set(P_USERS + uuid + P_PASSWORD, hashPassword(args[0]));
                // A new account gets 100 added to any balance already on record and is logged in
                // at once without a separate /login.
                addMoney(uuid, 100.0);
                scheduleSave();
                authenticated.add(uuid);
                return msg(p, "&aYou have been registered!");
            }
            case "login" -> {
                if (!hasPerm(p, "system.auth")) return msg(p, MSG_NO_PERMS);
                if (args.length < 1) return false;
                // An absent password becomes the empty string, which falls through to "Account not
                // found".
                String storedPassword = dataConfig.getString(P_USERS + uuid + P_PASSWORD, "");
                if (storedPassword != null && !storedPassword.isEmpty()) {
                    if (verifyPassword(args[0], storedPassword)) {
                        // A plain-text password that just matched is replaced by its pbkdf2 hash.
                        if (!storedPassword.startsWith(PASSWORD_HASH_PREFIX)) {
                            dataConfig.set(P_USERS + uuid + P_PASSWORD, hashPassword(args[0]));
                            scheduleSave();
                        }
                        authenticated.add(uuid);
                        loginAttempts.remove(uuid);
                        return msg(p, "&aYou have successfully logged in!");
                    } else {
                        // The count lives only in memory; after the third failure the reply reads
                        // "Attempts left: 2", and the fifth kicks and resets it.
                        int attempts = loginAttempts.getOrDefault(uuid, 0) + 1;
                        loginAttempts.put(uuid, attempts);
                        if (attempts >= MAX_LOGIN_ATTEMPTS) {
                            p.kickPlayer(format("&cYou have exhausted all login attempts!"));
                            loginAttempts.remove(uuid);
                            return true;
                        }
                        return msg(p, "&cInvalid password! Attempts left: " + (MAX_LOGIN_ATTEMPTS - attempts));
                    }
                }
                return msg(p, "&cAccount not found. Use /register");
            }
            case "money", "balance", "bal" -> {
                // Another player's balance is shown only with exactly one argument, the permission
                // and that player online; otherwise the sender's own balance is shown, 0.0 when
                // missing.
                if (args.length == 1 && hasPerm(p, "system.balance.others")) {
                    Player t = Bukkit.getPlayer(args[0]);
                    if (t == null) return msg(p, MSG_PLAYER_OFFLINE);
                    return msg(p, "&e" + t.getName() + "'s balance: &f" + dataConfig.getDouble(P_USERS + t.getUniqueId() + P_BALANCE) + "$");
                }
                return msg(p, "&eYour balance: &f" + dataConfig.getDouble(P_USERS + uuid + P_BALANCE) + "$");
            }
            case "pay" -> {
                if (!hasPerm(p, "system.pay")) return msg(p, MSG_NO_PERMS);
                // Checked here because handlePayCommand reads args[0] and args[1] without a length
                // check.
                if (args.length < 2) return msg(p, "&7/pay <player> <amount>");
                return handlePayCommand(p, args);
            }
            case "eco", "economy" -> {
                // handleEcoCommand does its own permission check.
                return handleEcoCommand(p, args);
            }
            case "sethome" -> {
                if (!hasPerm(p, "system.home")) return msg(p, MSG_NO_PERMS);
                // One home per player; setting it again overwrites the stored Location.
                dataConfig.set(P_USERS + uuid + P_HOME, p.getLocation());
                scheduleSave();
                return msg(p, "&aHome set!");
            }
            case "home" -> {
                if (!hasPerm(p, "system.home")) return msg(p, MSG_NO_PERMS);
                Location home = dataConfig.getLocation(P_USERS + uuid + P_HOME);
                if (home == null) return msg(p, "&cHome not set!");
                // Saved before teleporting so /back can return to the departure point.
                recordLastLocation(p);
                p.teleport(home);
                return msg(p, "&aYou are home.");
            }
            case "tpa" -> {
                if (!hasPerm(p, "system.tpa")) return msg(p, MSG_NO_PERMS);
                if (args.length < 1) return msg(p, "&7/tpa <player>");
                Player tpaTarget = Bukkit.getPlayer(args[0]);
                if (tpaTarget == null) return msg(p, MSG_PLAYER_OFFLINE);
                if (tpaTarget.equals(p)) return msg(p, "&cYou cannot send a request to yourself!");
                // Stored under the target, replacing any pending request from someone else.
                tpaRequests.put(tpaTarget.getUniqueId(), uuid);
                tpaRequestTime.put(tpaTarget.getUniqueId(), System.currentTimeMillis());
                msg(tpaTarget, "&e" + p.getName() + " wants to teleport to you. &f/tpaccept. &7(Expires in 60 sec)");
                return msg(p, "&7Request sent. It will be valid for 60 seconds.");
            }
            case "tpaccept", "tpyes" -> {
                // A request stays valid up to exactly 60000 ms: sent at t, it can be accepted at t
                // + 60000 but not at t + 60001.
                if (!tpaRequests.containsKey(uuid) || System.currentTimeMillis() - tpaRequestTime.getOrDefault(uuid, 0L) > 60000) return msg(p, "&cNo pending requests.");
                Player req = Bukkit.getPlayer(tpaRequests.get(uuid));
                // The requester is moved to the accepting player; if the requester has gone
                // offline nobody moves, but the request is still consumed.
                if (req != null) {
                    recordLastLocation(req);
                    req.teleport(p.getLocation());
                }
                tpaRequests.remove(uuid);
                return msg(p, "&aAccepted.");
            }
            case "setperm" -> {
                if (!hasPerm(p, "system.admin.perms")) return msg(p, MSG_NO_PERMS);
                if (args.length < 2) return msg(p, "&7/setperm <player> <permission>");
                Player permTarget = Bukkit.getPlayer(args[0]);
                if (permTarget == null) return msg(p, MSG_PLAYER_OFFLINE);
                // Appends args[1] to users.<uuid>.permissions without checking whether it is
                // already there, so granting twice stores it twice. The target must be online for
                // the UUID lookup.
                String permPath = P_USERS + permTarget.getUniqueId() + P_PERMS;
                List<String> perms = permsConfig.getStringList(permPath);
                perms.add(args[1]);
                permsConfig.set(permPath, perms);
                scheduleSave();
                return msg(p, "&aPermission granted to player " + permTarget.getName());
            }
            case "kit", "kits", "createkit" -> {
                return handleKitCommand(p, args);
            }
            case "delkit" -> {
                if (!hasPerm(p, "system.kit.admin")) return msg(p, MSG_NO_PERMS);
                if (args.length < 1) return msg(p, "&7/delkit <name>");
                if (!kitsConfig.contains("kits." + args[0])) return msg(p, "&cKit " + args[0] + " not found.");
                // Setting the section to null removes the kit's items, cooldown and one-time flag
                // together; players' used and last-used records stay in database.yml.
                kitsConfig.set("kits." + args[0], null);
                scheduleSave();
                return msg(p, "&aKit " + args[0] + " deleted.");
            }
            case "setwarp" -> {
                if (!hasPerm(p, "system.admin.warp")) return msg(p, MSG_NO_PERMS);
                if (args.length < 1) return msg(p, "&7/setwarp <name>");
                // A name containing a dot creates nested sections because config paths use dots as
                // separators; reusing a name overwrites the old warp.
                warpsConfig.set("warps." + args[0], p.getLocation());
                scheduleSave();
                return msg(p, "&aWarp " + args[0] + " set!");
            }
            case "delwarp" -> {
                if (!hasPerm(p, "system.admin.warp")) return msg(p, MSG_NO_PERMS);
                if (args.length < 1) return msg(p, "&7/delwarp <name>");
                if (!warpsConfig.contains("warps." + args[0])) return msg(p, "&cWarp " + args[0] + " not found.");
                warpsConfig.set("warps." + args[0], null);
                scheduleSave();
                return msg(p, "&aWarp " + args[0] + " deleted.");
            }
            case "warp", "warps" -> {
                if (!hasPerm(p, "system.warp")) return msg(p, MSG_NO_PERMS);
                // Without a name the warp menu opens; its clicks come back here through
                // performCommand.
                if (args.length < 1) {
                    openWarpMenu(p);
                    return true;
                }
                Location warpLoc = warpsConfig.getLocation("warps." + args[0]);
                if (warpLoc == null) return msg(p, "&cWarp " + args[0] + " not found.");
                recordLastLocation(p);
                p.teleport(warpLoc);
                return msg(p, "&7You have teleported to warp &e" + args[0]);
            }
            case "back" -> {
                if (!hasPerm(p, "system.back")) return msg(p, MSG_NO_PERMS);
                // Single use: the entry is removed after teleporting, so a second /back fails
                // until another teleport or death records a location.
                Location lastLoc = lastLocation.get(uuid);
                if (lastLoc == null) return msg(p, "&cNo location to return to.");
                p.teleport(lastLoc);
                lastLocation.remove(uuid);
                return msg(p, "&7You have returned to your last location.");
            }
            case "job" -> {
                openJobMenu(p);
                return true;
            }
            case "rtp" -> {
                // Works in whole seconds; used at second 1000 and tried at 1030, the reply shows
                // 30 seconds left.
                long currentTime = System.currentTimeMillis() / 1000;
                long lastUsed = rtpCooldowns.getOrDefault(uuid, 0L);
                if (currentTime - lastUsed < RTP_COOLDOWN_SECONDS) {
                    return msg(p, "&cYou can use /rtp once every " + RTP_COOLDOWN_SECONDS + " seconds. Time left: " + (RTP_COOLDOWN_SECONDS - (currentTime - lastUsed)));
                }
                recordLastLocation(p);
                randomTeleport(p);
                // Recorded after randomTeleport returns, so the cooldown counts from the teleport.
                rtpCooldowns.put(uuid, currentTime);
                return true;
            }
            case "clan", "c" -> {
                if (!hasPerm(p, "system.clan.use")) return msg(p, MSG_NO_PERMS);
                return handleClanCommand(p, args);
            }
            case "msg", "m", "tell", "w", "r", "reply", "ignore", "unignore" -> {
                // The lower-cased command name is passed on so one helper can tell msg, reply,
                // ignore and unignore apart.
                return handleSocialCommands(p, cmd.getName().toLowerCase(Locale.ROOT), args);
            }
            case "ah", "auction" -> {
                return handleAuctionCommand(p, args);
            }
            case "pv", "vault" -> {
                return handleVaultCommand(p, args);
            }
            case "pwarp" -> {
                return handlePlayerWarpCommand(p, args);
            }
            case "shop" -> {
                openShopCategoryMenu(p);
                return true;
            }
            case "kick", "ban", "tempban", "unban", "mute", "unmute" -> {
                return handlePunishmentCommands(p, cmd.getName().toLowerCase(Locale.ROOT), args);
            }
            case "spawnchest" -> {
                if (!hasPerm(p, "system.admin.chest")) return msg(p, MSG_NO_PERMS);
                // spawnChest offsets the player's location by one block on each axis.
                spawnChest(p.getLocation());
                return msg(p, "&aChest spawned!");
            }
            case "system" -> {
                if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                    if (!hasPerm(p, "system.reload")) return msg(p, MSG_NO_PERMS);
                    // Reads the files again without saving first, so in-memory changes not yet
                    // written are replaced by the file contents.
                    loadFiles();
                    return msg(p, "&aConfiguration files reloaded.");
                }
                return msg(p, "&cUnknown subcommand.");
            }
            // Unknown command names fall through to return true, so nothing is printed.
            default -> {
            }
        }
        return true;
    }

    /**
     * Charges the sender the amount plus 5% tax while the receiver gets the plain amount: paying
     * 100 needs at least 105, takes 105 and gives 100. The amount is parsed before the online
     * check, so a bad number is reported even when the target is offline. Paying oneself deducts
     * 105 and then adds 100, a net loss of 5.
     */
    private boolean handlePayCommand(Player p, String[] args) {
        Player targetPay = Bukkit.getPlayer(args[0]);
        try {
            double amount = Double.parseDouble(args[1]);
            if (targetPay == null) return msg(p, MSG_PLAYER_OFFLINE);
            if (amount <= 0) return msg(p, "&cAmount must be positive.");
            double myBal = dataConfig.getDouble(P_USERS + p.getUniqueId() + P_BALANCE);
            double tax = amount * 0.05;
            double totalDeduction = amount + tax;
            if (myBal < totalDeduction) return msg(p, "&cYou don't have enough funds (including 5% tax).");
            dataConfig.set(P_USERS + p.getUniqueId() + P_BALANCE, myBal - totalDeduction);
            addMoney(targetPay.getUniqueId(), amount);
            scheduleSave();
            msg(targetPay, "&a+ " + amount + "$ from " + p.getName());
            return msg(p, "&aYou sent " + amount + "$ to " + targetPay.getName() + ". (Tax: " + tax + "$)");
        } catch (NumberFormatException e) {
            return msg(p, MSG_INVALID_NUMBER);
        }
    }

    /**
     * The target must be online. set writes the amount as given, even negative; give adds; take
     * subtracts but stops at 0, so taking 50 from 30 leaves 0. An unknown action returns the usage
     * before scheduleSave.
     */
    private boolean handleEcoCommand(Player p, String[] args) {
        if (!hasPerm(p, "system.admin.eco")) return msg(p, MSG_NO_PERMS);
        // Arguments are action, player, amount, in that order.
        if (args.length < 3) return msg(p, "&7/eco <set|give|take> <player> <amount>");
        Player targetEco = Bukkit.getPlayer(args[1]);
        if (targetEco == null) return msg(p, MSG_PLAYER_OFFLINE);
        try {
            double amount = Double.parseDouble(args[2]);
            UUID targetUUID = targetEco.getUniqueId();
            double currentBal = dataConfig.getDouble(P_USERS + targetUUID + P_BALANCE, 0.0);
            String targetPath = P_USERS + targetUUID + P_BALANCE;
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "set" -> {
                    dataConfig.set(targetPath, amount);
                    msg(p, "&a" + targetEco.getName() + "'s balance set to " + amount + "$");
                }
                case "give" -> {
                    dataConfig.set(targetPath, currentBal + amount);
                    msg(p, "&aYou gave " + amount + "$ to " + targetEco.getName());
                }
                case "take" -> {
                    dataConfig.set(targetPath, Math.max(0, currentBal - amount));
                    msg(p, "&aYou took " + amount + "$ from " + targetEco.getName());
                }
                default -> {
                    return msg(p, "&7/eco <set|give|take> <player> <amount>");
                }
            }
            scheduleSave();
            return true;
        } catch (NumberFormatException e) {
            return msg(p, MSG_INVALID_NUMBER);
        }
    }

    /**
     * Creates a kit when the first argument is add or the open inventory is a kit-creation one,
     * and otherwise claims a kit: one-time flag first, then cooldown, then the stored items,
     * recording both used and last-used.
     */
    private boolean handleKitCommand(Player p, String[] args) {
        UUID uuid = p.getUniqueId();
        // The title test lets /kit <anything> <name> start a new creation while a kit-creation
        // inventory is open.
        if (args.length > 0 && (args[0].equalsIgnoreCase("add") || p.getOpenInventory().getTitle().startsWith("Kit Creation: "))) {
            if (!hasPerm(p, "system.kit.admin")) return msg(p, MSG_NO_PERMS);
            if (args.length < 2) return msg(p, "&7/kit add <name>");
            activeKitCreation.put(uuid, args[1]);
            // This 27-slot inventory becomes the kit when onInvClose sees it closed.
            p.openInventory(Bukkit.createInventory(null, 27, "Kit Creation: " + args[1]));
            return true;
        }
        // A bare /kit only shows usage, even without the kit permission.
        if (args.length == 0) return msg(p, "&7/kit <name> or /kit add <name>");
        if (!hasPerm(p, "system.kit.use")) return msg(p, MSG_NO_PERMS);
        String kitName = args[0];
        String kitPath = "kits." + kitName;
        if (!kitsConfig.contains(kitPath)) return msg(p, "&cKit not found.");
        if (kitsConfig.getBoolean(kitPath + ".one-time", false)) {
            // The used flag is written on every claim, but only kits marked one-time read it.
            if (dataConfig.getBoolean(P_USERS + uuid + P_KITS + kitName + ".used", false)) {
                return msg(p, "&cYou have already claimed this one-time kit.");
            }
        }

        // The cooldown is stored in seconds; with 3600 and a claim ten minutes ago, 600000 of
        // 3600000 ms have passed and the reply says 3000 seconds.
        long cooldown = kitsConfig.getLong(kitPath + ".cooldown", 0) * 1000;
        long lastUsed = dataConfig.getLong(P_USERS + uuid + P_KITS + kitName + ".last-used", 0);
        if (System.currentTimeMillis() - lastUsed < cooldown) {
            long timeLeft = (lastUsed + cooldown - System.currentTimeMillis()) / 1000;
            return msg(p, "&cThis kit will be available in " + timeLeft + " seconds.");
        }
        // Kit lists saved by onInvClose hold null for empty slots; the instanceof test skips those
        // and anything that did not load as an ItemStack.
        List<?> kitItems = kitsConfig.getList(kitPath + ".items");
        if (kitItems != null) {
            for (Object i : kitItems) {
                if (i instanceof ItemStack itemStack) {
                    // The leftovers returned by addItem are not handled, so items that do not fit
                    // a full inventory are not given.
                    p.getInventory().addItem(itemStack);
                }
            }
        }
        dataConfig.set(P_USERS + uuid + P_KITS + kitName + ".last-used", System.currentTimeMillis());
        dataConfig.set(P_USERS + uuid + P_KITS + kitName + ".used", true);
        scheduleSave();
        return msg(p, "&aKit " + kitName + " received.");
    }

    /**
     * Defers saveAll to the next server tick on the main thread; each call runs saveAll over all
     * ten configs, not only the one that changed.
     */
    private void scheduleSave() {
        Bukkit.getScheduler().runTask(this, this::saveAll);
    }

    /**
     * Derives keyBits of key with PBKDF2-HMAC-SHA256. The spec's password copy is cleared in
     * finally whether derivation succeeds or throws, and a missing algorithm becomes an unchecked
     * IllegalStateException.
     */
    private byte[] pbkdf2(String password, byte[] salt, int iterations, int keyBits) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyBits);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Uses a fresh 16-byte salt per call, so the same password hashes to a different string each
     * time. The result is pbkdf2$65536$, 24 Base64 characters of salt, $, and 44 Base64 characters
     * of the 32-byte hash.
     */
    private String hashPassword(String password) {
        byte[] salt = new byte[PASSWORD_SALT_BYTES];
        passwordRandom.nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, PASSWORD_ITERATIONS, PASSWORD_KEY_BITS);
        Base64.Encoder enc = Base64.getEncoder();
        return PASSWORD_HASH_PREFIX + PASSWORD_ITERATIONS + "$" + enc.encodeToString(salt) + "$" + enc.encodeToString(hash);
    }

    /**
     * Values without the prefix are compared byte for byte as UTF-8 through MessageDigest.isEqual.
     * Hashed values split on $ into prefix, iterations, salt and hash; the standard Base64
     * alphabet has no $, so a well-formed value gives exactly four parts.
     */
    private boolean verifyPassword(String password, String stored) {
        if (!stored.startsWith(PASSWORD_HASH_PREFIX)) {
            return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
        }
        String[] parts = stored.split("\\$");
        if (parts.length != 4) return false;
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            // The key length to derive comes from the stored hash, 32 bytes giving 256 bits, so an
            // empty hash or non-positive count cannot match.
            if (iterations <= 0 || expected.length == 0) return false;
            return MessageDigest.isEqual(expected, pbkdf2(password, salt, iterations, expected.length * 8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Slot 2 is Miner and slot 6 Lumberjack; onInvClick acts on the same slot numbers under the
     * same title. Stored jobs are "mine", "wood" or "none".
     */
    private void openJobMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 9, format("&0Job Selection"));
        String cur = dataConfig.getString(P_USERS + p.getUniqueId() + P_JOB, "none");
        // The lore tells whether this is the player's current job.
        inv.setItem(2, createGuiItem(Material.DIAMOND_PICKAXE, "&6Miner", cur.equals("mine") ? "&aYOUR JOB (Click to quit)" : "&7Click to get this job"));
        inv.setItem(6, createGuiItem(Material.OAK_LOG, "&6Lumberjack", cur.equals("wood") ? "&aYOUR JOB (Click to quit)" : "&7Click to get this job"));
        p.openInventory(inv);
    }

    /**
     * Slot 3 confirms quitting and slot 5 returns to the job menu, matching the slots checked in
     * onInvClick.
     */
    private void openConfirmMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 9, format("&0Quit job?"));
        inv.setItem(3, createGuiItem(Material.LIME_STAINED_GLASS_PANE, "&aYES", "&7Quit your current job"));
        inv.setItem(5, createGuiItem(Material.RED_STAINED_GLASS_PANE, "&cNO", "&7Go back"));
        p.openInventory(inv);
    }

    /**
     * Gives the item a formatted name and a single lore line; a null lore becomes an empty line
     * through format.
     */
    private ItemStack createGuiItem(Material mat, String name, @Nullable String lore) {
        ItemStack i = new ItemStack(mat);
        ItemMeta m = i.getItemMeta();
        if (m != null) {
            m.setDisplayName(format(name));
            m.setLore(Collections.singletonList(format(lore)));
            i.setItemMeta(m);
        }
        return i;
    }

    /**
     * Recognises each menu by its view title, compared after format, so a title must be built from
     * exactly the same text as the menu that opened it. Each branch cancels the click so items
     * cannot be taken out of menus; clicks outside any inventory are ignored.
     */
    @EventHandler
    public void onInvClick(InventoryClickEvent e) {
        if (e.getClickedInventory() == null) return;
        Player p = (Player) e.getWhoClicked();
        String title = e.getView().getTitle();
        if (title.equals(format("&0Job Selection"))) {
            e.setCancelled(true);
            String cur = dataConfig.getString(P_USERS + p.getUniqueId() + P_JOB, "none");
            // A player holds one job at a time: picking the current job asks to quit, and picking
            // the other while employed is refused.
            if (e.getSlot() == 2) {
                if (cur.equals("mine")) openConfirmMenu(p);
                else if (!cur.equals("none")) msg(p, "&cYou must quit your other job first!");
                else {
                    dataConfig.set(P_USERS + p.getUniqueId() + P_JOB, "mine");
                    scheduleSave();
                    p.closeInventory();
                    msg(p, "&aYou are now a Miner!");
                }
            } else if (e.getSlot() == 6) {
                if (cur.equals("wood")) openConfirmMenu(p);
                else if (!cur.equals("none")) msg(p, "&cYou must quit your other job first!");
                else {
                    dataConfig.set(P_USERS + p.getUniqueId() + P_JOB, "wood");
                    scheduleSave();
                    p.closeInventory();
                    msg(p, "&aYou are now a Lumberjack!");
                }
            }
        } else if (title.equals(format("&0Quit job?"))) {
            e.setCancelled(true);
            if (e.getSlot() == 3) {
                // Quitting only resets the job; levels and exp under users.<uuid>.jobs stay.
                dataConfig.set(P_USERS + p.getUniqueId() + P_JOB, "none");
                scheduleSave();
                p.closeInventory();
                msg(p, "&eYou have quit your job.");
            } else if (e.getSlot() == 5) openJobMenu(p);
        } else if (title.equals(format("&0Shop: Categories"))) {
            e.setCancelled(true);
            ItemStack clickedItem = e.getCurrentItem();
            // The category key is read from the icon's first lore line, so items without lore do
            // nothing.
            if (clickedItem == null || !clickedItem.hasItemMeta()) return;
            ItemMeta meta = clickedItem.getItemMeta();
            if (meta == null || !meta.hasLore()) return;
            List<String> lore = meta.getLore();
            if (lore == null || lore.isEmpty()) return;
            // The first lore line holds the category key
            String categoryKey = ChatColor.stripColor(lore.get(0));
            openShopItemsMenu(p, categoryKey);
        } else if (title.startsWith(format("&0Shop: "))) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;
            // Shift-click trades 64 and a plain click 1; a left click buys and any other click
            // sells.
            handleShopTransaction(p, e.getCurrentItem(), e.isShiftClick() ? 64 : 1, e.isLeftClick());
        } else if (title.startsWith(format("&0Clan Management"))) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || e.getCurrentItem().getType() != Material.PLAYER_HEAD) return;
            // Only player heads count as member entries.
            handleClanPanelClick(p, e.getCurrentItem());
        } else if (title.equals(format("&0Player Warps"))) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || !e.getCurrentItem().hasItemMeta()) return;
            handlePwarpListClick(p, e.getCurrentItem());
        } else if (title.startsWith(format("&0Auction House"))) {
            e.setCancelled(true);
            // The whole event is passed on because the handler needs both the slot and the page
            // digits in the title.
            handleAuctionGUIClick(p, e);
        } else if (title.startsWith(format("&0Auction: Collect"))) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;
            // The collect menu is reopened after each click so collected entries disappear.
            handleAuctionCollectClick(p, e.getCurrentItem());
            openAuctionCollectGUI(p);
        }
    }

    /**
     * Saves the closed inventory when the player was creating a kit or had a vault open. Removing
     * the map entry first means a later close does not save again.
     */
    @EventHandler
    public void onInvClose(InventoryCloseEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        if (activeKitCreation.containsKey(uuid)) {
            String kitName = activeKitCreation.remove(uuid);
            // All 27 slots go into the list, empty ones as null, and the kit's cooldown is reset
            // to 3600 seconds and one-time to false, overwriting earlier settings for that name.
            kitsConfig.set("kits." + kitName + ".items", Arrays.asList(e.getInventory().getContents()));
            kitsConfig.set("kits." + kitName + ".cooldown", 3600);
            kitsConfig.set("kits." + kitName + ".one-time", false);
            scheduleSave();
            msg(e.getPlayer(), "&aKit saved. Remember to configure the cooldown and one-time status in kits.yml!");
        }
        if (openVaults.containsKey(uuid)) {
            int vaultNum = openVaults.remove(uuid);
            // The list keeps null for empty slots; handleVaultCommand filters those out when
            // loading.
            vaultsConfig.set("vaults." + uuid + "." + vaultNum, Arrays.asList(e.getInventory().getContents()));
            scheduleSave();
        }
    }

    /**
     * Runs at HIGHEST priority and protects blocks from players who have not logged in.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        if (!authenticated.contains(p.getUniqueId())) {
            e.setCancelled(true);
            return;
        }
        String job = dataConfig.getString(P_USERS + p.getUniqueId() + P_JOB, "none");
        String mat = e.getBlock().getType().name();
        // Matches on material-name substrings, so STONE also covers COBBLESTONE and STONE_BRICKS,
        // ORE covers IRON_ORE and LOG covers OAK_LOG.
        if (job.equals("mine") && (mat.contains("STONE") || mat.contains("ORE"))) handleWork(p, "mine");
        if (job.equals("wood") && mat.contains("LOG")) handleWork(p, "wood");
    }

    /**
     * Each qualifying block gives 10 exp and a level needs lvl * 100, so level 1 takes 10 blocks
     * and level 2 takes 20; exp resets to 0 on level-up. Pay is lvl * 0.7 using the level after
     * any level-up, so the block that reaches level 2 pays 1.4. Nothing is saved here.
     */
    private void handleWork(Player p, String job) {
        String path = P_USERS + p.getUniqueId() + ".jobs." + job;
        int lvl = dataConfig.getInt(path + ".lvl", 1);
        int exp = dataConfig.getInt(path + ".exp", 0) + 10;
        if (exp >= lvl * 100) {
            lvl++;
            exp = 0;
            msg(p, "&6&lLVL UP! &f" + job + ": " + lvl);
        }
        dataConfig.set(path + ".lvl", lvl);
        dataConfig.set(path + ".exp", exp);
        addMoney(p.getUniqueId(), lvl * 0.7);
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(format("&e+" + (lvl * 0.7) + "$ | EXP: " + exp + "/" + lvl * 100)));
    }

    /**
     * Drops the session login so each connection needs /login, then kicks a banned player. A ban
     * counts when expires is -1, permanent, or later than now; a ban entry without expires reads
     * -1 and is permanent, and expired entries stay in punishments.yml unused.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        authenticated.remove(p.getUniqueId());
        // Bans are keyed by UUID with reason and expires fields, the same shape ban and tempban
        // write.
        String banPath = "bans." + p.getUniqueId();
        if (punishmentsConfig.contains(banPath)) {
            String reason = punishmentsConfig.getString(banPath + ".reason", "No reason specified.");
            long expires = punishmentsConfig.getLong(banPath + ".expires", -1L);
            if (expires == -1 || expires > System.currentTimeMillis()) {
                // Clearing the join message keeps a banned player's arrival silent before the
                // kick.
                e.setJoinMessage(null);
                p.kickPlayer(format("&cYou are banned.\n&fReason: " + reason + "\n&fExpires: " + (expires == -1 ? "Never" : new Date(expires))));
            }
        }
        // Failed-attempt count and /back location start fresh with each connection.
        loginAttempts.remove(p.getUniqueId());
        lastLocation.remove(p.getUniqueId());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        recordLastLocation(e.getEntity());
        msg(e.getEntity(), "&7To return to your death location, use /back");
    }

    /**
     * Resetting the destination to the origin keeps a player who has not logged in in place.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (!authenticated.contains(e.getPlayer().getUniqueId())) e.setTo(e.getFrom());
    }

    /**
     * Players who have not logged in take no damage.
     */
    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player && !authenticated.contains(e.getEntity().getUniqueId()))
            e.setCancelled(true);
    }

    /**
     * Runs off the main thread, and ignoreCancelled skips chat already cancelled by another
     * listener.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        if (!authenticated.contains(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
            return;
        }
        UUID uuid = e.getPlayer().getUniqueId();
        String mutePath = "mutes." + uuid;
        // A mute holds only while expires is in the future; a mute entry without expires reads 0
        // and does not mute, and expired entries are left in place.
        if (punishmentsConfig.contains(mutePath)) {
            long expires = punishmentsConfig.getLong(mutePath + ".expires");
            if (expires > System.currentTimeMillis()) {
                msg(e.getPlayer(), "&cYou are muted. Mute expires: " + new Date(expires));
                e.setCancelled(true);
                return;
            }
        }
        // Messages starting with "!" go to clan chat
        if (e.getMessage().startsWith("!")) {
            // Cancelling stops the public broadcast; the text after "!" goes only to online clan
            // members.
            e.setCancelled(true);
            handleClanChat(e.getPlayer(), e.getMessage().substring(1));
            return;
        }
        // %2$s is the chat event's message placeholder; the display name, already carrying clan
        // and group tags, is inserted as literal text.
        e.setFormat(e.getPlayer().getDisplayName() + format("&8: &f") + "%2$s");
    }

    /**
     * Picks x and z in -2000..1999 and lands one block above the highest block there. If the
     * landing block or the block two below it is liquid, it calls itself with new random
     * coordinates until it finds a dry spot.
     */
    private void randomTeleport(Player p) {
        Random r = new Random();
        int x = r.nextInt(4000) - 2000, z = r.nextInt(4000) - 2000;
        Location loc = p.getWorld().getHighestBlockAt(x, z).getLocation().add(0, 1, 0);
        if (loc.getBlock().isLiquid() || loc.clone().subtract(0, 2, 0).getBlock().isLiquid()) {
            randomTeleport(p);
            return;
        }
        p.teleport(loc);
        msg(p, "&7Teleported to X: " + x + ", Z: " + z);
    }

    /**
     * Places a chest one block off the given location on each axis, or, given null, one above the
     * highest block at a random x and z in -500..499 of the first loaded world. It adds 1 to 5
     * stacks of 1 to 3 of a random loot material, and the broadcast gives only X and Z.
     */
    private void spawnChest(Location manual) {
        Location loc = manual != null ? manual.clone().add(1, 1, 1) :
                Bukkit.getWorlds().get(0)
                        .getHighestBlockAt(new Random().nextInt(1000) - 500, new Random().nextInt(1000) - 500)
                        .getLocation().add(0, 1, 0);
        // Replaces whatever block is at that spot.
        loc.getBlock().setType(Material.CHEST);
        Chest c = (Chest) loc.getBlock().getState();
        Random r = new Random();
        Material[] loot = {Material.DIAMOND, Material.EMERALD, Material.IRON_INGOT, Material.GOLD_INGOT};
        int itemsCount = r.nextInt(5) + 1;
        for (int i = 0; i < itemsCount; i++) {
            Material itemType = loot[r.nextInt(loot.length)];
            int amount = r.nextInt(3) + 1;
            c.getInventory().addItem(new ItemStack(itemType, amount));
        }
        Bukkit.broadcastMessage(format("&6[!] Treasure Chest at: &e" + loc.getBlockX() + " " + loc.getBlockZ()));
    }

    /**
     * Sizes the menu to whole rows of 9 between 9 and 54, so 10 warps give 18 slots. With more
     * than 54 warps, addItem's leftovers are dropped and only the first 54 appear. Clicks go to
     * onWarpInvClick.
     */
    private void openWarpMenu(Player p) {
        ConfigurationSection warpSection = warpsConfig.getConfigurationSection("warps");
        if (warpSection == null) {
            msg(p, "&cNo warps available.");
            return;
        }
        Set<String> warpNames = warpSection.getKeys(false);
        if (warpNames.isEmpty()) {
            msg(p, "&cNo warps available.");
            return;
        }
        int size = (int) (Math.ceil(warpNames.size() / 9.0) * 9.0);
        Inventory inv = Bukkit.createInventory(null, Math.max(9, Math.min(54, size)), format("&0Warps"));
        for (String warpName : warpNames) {
            inv.addItem(createGuiItem(Material.ENDER_PEARL, "&e" + warpName, "&7Click to teleport"));
        }
        p.openInventory(inv);
    }

    /**
     * A second click listener for the warps menu only. The warp name is the item's display name
     * without colour, and /warp runs as the player so its permission check and /back recording
     * apply.
     */
    @EventHandler
    public void onWarpInvClick(InventoryClickEvent e) {
        if (e.getView().getTitle().equals(format("&0Warps"))) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || !e.getCurrentItem().hasItemMeta()) return;
            if (!(e.getWhoClicked() instanceof Player p)) return;
            ItemMeta meta = e.getCurrentItem().getItemMeta();
            if (meta == null) return;
            String warpName = ChatColor.stripColor(meta.getDisplayName());
            p.performCommand("warp " + warpName);
            p.closeInventory();
        }
    }

    /**
     * Checks system.msg or system.ignore per command, then delegates.
     */
    private boolean handleSocialCommands(Player p, String command, String[] args) {
        return switch (command) {
            case "msg", "m", "tell", "w" ->
                    !hasPerm(p, "system.msg") ? msg(p, MSG_NO_PERMS) : handleMessageCommand(p, args);
            case "r", "reply" ->
                    !hasPerm(p, "system.msg") ? msg(p, MSG_NO_PERMS) : handleReplyCommand(p, args);
            case "ignore" -> !hasPerm(p, "system.ignore") ? msg(p, MSG_NO_PERMS) : handleIgnoreCommand(p, args, false);
            case "unignore" ->
                    !hasPerm(p, "system.ignore") ? msg(p, MSG_NO_PERMS) : handleIgnoreCommand(p, args, true);
            default -> false;
        };
    }

    /**
     * Shows one icon per category in a 27-slot menu; the lore line "&8" + key holds the category
     * key that onInvClick strips of colour to open the item menu. A missing icon name falls back
     * to BARRIER.
     */
    private void openShopCategoryMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, format("&0Shop: Categories"));
        if (shopConfig.getConfigurationSection("categories") == null) {
            msg(p, "&cThe shop is empty or not configured.");
            return;
        }
        ConfigurationSection categoriesSection = shopConfig.getConfigurationSection("categories");
        if (categoriesSection == null) return;
        for (String key : categoriesSection.getKeys(false)) {
            String path = "categories." + key;
            // matchMaterial accepts looser names than the exact getMaterial lookup used for
            // products.
            Material mat = Material.matchMaterial(shopConfig.getString(path + ".item", "BARRIER"));
            String name = shopConfig.getString(path + ".name", "Категория");
            inv.addItem(createGuiItem(mat, name, "&8" + key));
        }
        p.openInventory(inv);
    }

    /**
     * Builds one item per product, skipping any whose material is missing or not an exact Material
     * name. A price that is missing or not above 0 leaves out its lore line, and the size rounds
     * up to rows of 9 between 9 and 54.
     */
    private void openShopItemsMenu(Player p, String categoryKey) {
        String categoryName = shopConfig.getString("categories." + categoryKey + ".name", "Категория");
        ConfigurationSection itemsSection = shopConfig.getConfigurationSection("categories." + categoryKey + ".items");
        if (itemsSection == null) {
            msg(p, "&cThere are no items in this category.");
            return;
        }
        Set<String> keys = itemsSection.getKeys(false);
        int size = (int) (Math.ceil(keys.size() / 9.0) * 9.0);
        // The title uses the category's display name, so onInvClick matches this menu by the
        // "Shop: " prefix, not by key.
        Inventory inv = Bukkit.createInventory(null, Math.max(9, Math.min(54, size)), format("&0Shop: " + categoryName));
        for (String itemKey : keys) {
            String path = "categories." + categoryKey + ".items." + itemKey;
            String matName = shopConfig.getString(path + ".material");
            if (matName == null) continue;
            Material mat = Material.getMaterial(matName);
            if (mat == null) continue;
            double buyPrice = shopConfig.getDouble(path + ".buy", -1);
            double sellPrice = shopConfig.getDouble(path + ".sell", -1);
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            meta.setDisplayName(format("&f" + mat.name()));
            List<String> lore = new ArrayList<>();
            if (buyPrice > 0) lore.add(format("&aBuy: &f" + buyPrice + "$"));
            if (sellPrice > 0) lore.add(format("&cSell: &f" + sellPrice + "$"));
            lore.add(format("&7Left-click to buy / Right-click to sell"));
            lore.add(format("&7Shift-click for a stack"));
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.addItem(item);
        }
        p.openInventory(inv);
    }

    /**
     * Finds the product by the clicked item's material across all categories, taking the first
     * match, so a material listed twice trades at the first listing's prices. A missing or
     * non-positive price blocks that direction.
     */
    private void handleShopTransaction(Player p, ItemStack item, int amount, boolean isBuy) {
        Material mat = item.getType();
        String categoryKey = null;
        String itemKey = null;
        ConfigurationSection categoriesSection = shopConfig.getConfigurationSection("categories");
        if (categoriesSection != null) {
            for (String catKey : categoriesSection.getKeys(false)) {
                ConfigurationSection itemsSection = shopConfig.getConfigurationSection("categories." + catKey + ".items");
                if (itemsSection == null) continue;
                for (String itKey : itemsSection.getKeys(false)) {
                    if (mat.name().equals(itemsSection.getString(itKey + ".material"))) {
                        categoryKey = catKey;
                        itemKey = itKey;
                        break;
                    }
                }
                if (itemKey != null) break;
            }
        }
        // A clicked item with no shop entry does nothing and sends no message.
        if (categoryKey == null || itemKey == null) return;
        String path = "categories." + categoryKey + ".items." + itemKey;
        double price = shopConfig.getDouble(path + (isBuy ? ".buy" : ".sell"), -1);
        if (price <= 0) {
            msg(p, "&cThis operation is not available for this item.");
            return;
        }
        double totalPrice = price * amount;
        double balance = dataConfig.getDouble(P_USERS + p.getUniqueId() + P_BALANCE);
        if (isBuy) {
            if (balance < totalPrice) {
                msg(p, "&cYou don't have enough funds.");
                return;
            }
            // Charges only for what fit: shift-buying 64 stone at 10 with room for 40 returns 24
            // as leftovers, so 40 are bought for 400. The funds check above still needs the full
            // 640.
            int bought = amount - p.getInventory().addItem(new ItemStack(mat, amount)).values().stream().mapToInt(ItemStack::getAmount).sum();
            dataConfig.set(P_USERS + p.getUniqueId() + P_BALANCE, balance - price * bought);
            msg(p, "&aYou bought " + bought + "x " + mat.name() + " for " + price * bought + "$");
        } else {
            // Selling needs the whole amount, so a shift-click sale requires at least 64 of the
            // material.
            if (p.getInventory().containsAtLeast(new ItemStack(mat), amount)) {
                p.getInventory().removeItem(new ItemStack(mat, amount));
                dataConfig.set(P_USERS + p.getUniqueId() + P_BALANCE, balance + totalPrice);
                msg(p, "&aYou sold " + amount + "x " + mat.name() + " for " + totalPrice + "$");
            } else {
                msg(p, "&cYou don't have enough items to sell.");
                return;
            }
        }
        scheduleSave();
    }

    /**
     * Refused when the target's ignore list holds the sender's UUID. Both players become each
     * other's /r partner, so either can reply.
     */
    private boolean handleMessageCommand(Player p, String[] args) {
        if (args.length < 2) return msg(p, "&7/msg <player> <message>");
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) return msg(p, MSG_PLAYER_OFFLINE);
        List<String> ignoredByTarget = dataConfig.getStringList(P_USERS + target.getUniqueId() + P_IGNORED);
        if (ignoredByTarget.contains(p.getUniqueId().toString())) return msg(p, "&cThis player is ignoring you.");
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        msg(p, "&d[Me -> " + target.getName() + "] &f" + message);
        msg(target, "&d[" + p.getName() + " -> Me] &f" + message);
        // Set only after both messages are sent, in both directions.
        lastMessageSender.put(target.getUniqueId(), p.getUniqueId());
        lastMessageSender.put(p.getUniqueId(), target.getUniqueId());
        return true;
    }

    /**
     * Rebuilds the arguments with the partner's name in front and goes through
     * handleMessageCommand, so ignore checks and reply tracking apply the same way.
     */
    private boolean handleReplyCommand(Player p, String[] args) {
        UUID uuid = p.getUniqueId();
        if (!lastMessageSender.containsKey(uuid)) {
            return msg(p, "&cNo one has messaged you recently.");
        }
        if (args.length < 1) return msg(p, "&7/r <message>");
        Player replyTarget = Bukkit.getPlayer(lastMessageSender.get(uuid));
        if (replyTarget == null) return msg(p, MSG_PLAYER_OFFLINE);
        // One slot longer than args, with the name at index 0 and the message words after it.
        String[] msgArgs = new String[args.length + 1];
        msgArgs[0] = replyTarget.getName();
        System.arraycopy(args, 0, msgArgs, 1, args.length);
        return handleMessageCommand(p, msgArgs);
    }

    /**
     * Keeps UUID strings in users.<uuid>.ignored; the target must be online for the lookup. Adding
     * a present entry or removing an absent one only replies and saves nothing.
     */
    private boolean handleIgnoreCommand(Player p, String[] args, boolean unignore) {
        if (args.length < 1) return msg(p, "&7/" + (unignore ? "unignore" : "ignore") + " <player>");
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) return msg(p, MSG_PLAYER_OFFLINE);
        if (target.getUniqueId().equals(p.getUniqueId())) return msg(p, "&cYou cannot ignore yourself!");

        String path = P_USERS + p.getUniqueId() + P_IGNORED;
        List<String> ignoredList = dataConfig.getStringList(path);
        String targetUUID = target.getUniqueId().toString();

        if (unignore) {
            if (ignoredList.remove(targetUUID)) {
                dataConfig.set(path, ignoredList);
                scheduleSave();
                return msg(p, "&aYou are no longer ignoring " + target.getName() + ".");
            } else {
                return msg(p, "&cYou are not ignoring this player.");
            }
        } else {
            if (!ignoredList.contains(targetUUID)) {
                ignoredList.add(targetUUID);
                dataConfig.set(path, ignoredList);
                scheduleSave();
                return msg(p, "&aYou are now ignoring " + target.getName() + ".");
            } else {
                return msg(p, "&cYou are already ignoring this player.");
            }
        }
    }

    /**
     * users.<uuid>.clan in database.yml is the player side of membership and the clan's members
     * list in clans.yml the other; create, join, leave, kick and disband update both.
     */
    @Nullable
    private String getPlayerClan(UUID uuid) {
        return dataConfig.getString(P_USERS + uuid + ".clan");
    }

    /**
     * Gives "&c[Name]&r " for members and an empty string otherwise; callers format it.
     */
    private String getPlayerClanTag(UUID uuid) {
        String clanName = getPlayerClan(uuid);
        return clanName == null ? "" : "&c[" + clanName + "]&r ";
    }

    /**
     * False when the clan has no owner entry.
     */
    private boolean isClanOwner(UUID uuid, String clanName) {
        return uuid.toString().equals(clansConfig.getString(P_CLANS + clanName + P_CLAN_OWNER));
    }

    /**
     * Sends to members who are online; each stored member must be a valid UUID string or
     * UUID.fromString throws.
     */
    private void handleClanChat(Player p, String message) {
        String clanName = getPlayerClan(p.getUniqueId());
        if (clanName == null) {
            msg(p, "&cYou are not in a clan. To use clan chat, start your message with !");
            return;
        }
        String line = format("&2[Clan] " + p.getName() + ": &a" + message);
        List<String> memberUUIDs = clansConfig.getStringList(P_CLANS + clanName + P_CLAN_MEMBERS);
        for (String uuidStr : memberUUIDs) {
            Player member = Bukkit.getPlayer(UUID.fromString(uuidStr));
            if (member != null) member.sendMessage(line);
        }
    }

    /**
     * The subcommand is lower-cased but clan names are used as typed, so clan keys are
     * case-sensitive. Owner-only actions are invite, kick, disband, sethome and withdraw.
     */
    private boolean handleClanCommand(Player p, String[] args) {
        if (args.length == 0)
            return msg(p, "&eClan commands: /clan create, invite, join, leave, sethome, home, kick, disband, bank, deposit, withdraw, panel");
        UUID uuid = p.getUniqueId();
        String clanName = getPlayerClan(uuid);

        switch (args[0].toLowerCase()) {
            case "create" -> {
                if (args.length < 2) return msg(p, "&7/clan create <name>");
                if (clanName != null) return msg(p, "&cYou are already in a clan.");
                String newClanName = args[1];
                // The 16-character limit is checked before the name is used as a config key.
                if (newClanName.length() > 16) return msg(p, "&cClan name cannot be longer than 16 characters.");
                if (clansConfig.contains(P_CLANS + newClanName))
                    return msg(p, "&cA clan with this name already exists.");
                clansConfig.set(P_CLANS + newClanName + P_CLAN_OWNER, uuid.toString());
                // A new clan's member list starts with the owner alone.
                clansConfig.set(P_CLANS + newClanName + P_CLAN_MEMBERS, Collections.singletonList(uuid.toString()));
                dataConfig.set(P_USERS + uuid + ".clan", newClanName);
                scheduleSave();
                updatePlayerTags(p);
                return msg(p, "&aClan " + newClanName + " has been created!");
            }
            case "invite" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                if (!isClanOwner(uuid, clanName)) return msg(p, "&cOnly the clan owner can invite players.");
                if (args.length < 2) return msg(p, "&7/clan invite <player>");
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) return msg(p, MSG_PLAYER_OFFLINE);
                if (getPlayerClan(target.getUniqueId()) != null) return msg(p, "&cThis player is already in a clan.");
                // One invite per player; a new invite replaces an older one.
                clansConfig.set(P_CLAN_INVITES + target.getUniqueId(), clanName);
                scheduleSave();
                msg(p, "&aInvitation sent to " + target.getName());
                msg(target, "&eYou have been invited to the clan " + clanName + ". Use /clan join " + clanName + " to accept.");
                return true;
            }
            case "join" -> {
                if (args.length < 2) return msg(p, "&7/clan join <name>");
                if (clanName != null) return msg(p, "&cYou are already in a clan.");
                String joinClanName = args[1];
                String invite = clansConfig.getString(P_CLAN_INVITES + uuid);
                // The typed name is matched without case, then the invite's stored spelling is
                // used as the key.
                if (invite != null && invite.equalsIgnoreCase(joinClanName)) {
                    joinClanName = invite;
                    List<String> members = clansConfig.getStringList(P_CLANS + joinClanName + P_CLAN_MEMBERS);
                    members.add(uuid.toString());
                    clansConfig.set(P_CLANS + joinClanName + P_CLAN_MEMBERS, members);
                    clansConfig.set(P_CLAN_INVITES + uuid, null);
                    dataConfig.set(P_USERS + uuid + ".clan", joinClanName);
                    scheduleSave();
                    updatePlayerTags(p);
                    return msg(p, "&aYou have joined the clan " + joinClanName + "!");
                }
                return msg(p, "&cYou have not been invited to this clan.");
            }
            case "leave" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                // The owner must disband instead of leaving.
                if (isClanOwner(uuid, clanName))
                    return msg(p, "&cThe owner cannot leave the clan. Use /clan disband.");
                List<String> currentMembers = clansConfig.getStringList(P_CLANS + clanName + P_CLAN_MEMBERS);
                currentMembers.remove(uuid.toString());
                clansConfig.set(P_CLANS + clanName + P_CLAN_MEMBERS, currentMembers);
                dataConfig.set(P_USERS + uuid + ".clan", null);
                scheduleSave();
                updatePlayerTags(p);
                return msg(p, "&eYou have left the clan " + clanName + ".");
            }
            case "kick" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                if (!isClanOwner(uuid, clanName)) return msg(p, "&cOnly the owner can kick members.");
                if (args.length < 2) return msg(p, "&7/clan kick <player>");
                Player kickTarget = Bukkit.getPlayer(args[1]);
                if (kickTarget == null) return msg(p, MSG_PLAYER_OFFLINE);
                if (kickTarget.equals(p)) return msg(p, "&cYou cannot kick yourself.");
                String targetClan = getPlayerClan(kickTarget.getUniqueId());
                if (targetClan != null && targetClan.equals(clanName)) {
                    List<String> kickMembers = clansConfig.getStringList(P_CLANS + clanName + P_CLAN_MEMBERS);
                    kickMembers.remove(kickTarget.getUniqueId().toString());
                    clansConfig.set(P_CLANS + clanName + P_CLAN_MEMBERS, kickMembers);
                    dataConfig.set(P_USERS + kickTarget.getUniqueId() + ".clan", null);
                    scheduleSave();
                    updatePlayerTags(kickTarget);
                    msg(kickTarget, "&cYou have been kicked from the clan " + clanName + ".");
                    return msg(p, "&aYou have kicked " + kickTarget.getName() + " from the clan.");
                }
                return msg(p, "&cThis player is not in your clan.");
            }
            case "disband" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                if (!isClanOwner(uuid, clanName)) return msg(p, "&cOnly the owner can disband the clan.");
                // Clears the clan link of every listed member, online or not, then removes the
                // whole clan section, including its home and bank balance.
                List<String> allMembers = clansConfig.getStringList(P_CLANS + clanName + P_CLAN_MEMBERS);
                for (String memberUUID : allMembers) {
                    dataConfig.set(P_USERS + memberUUID + ".clan", null);
                    Player member = Bukkit.getPlayer(UUID.fromString(memberUUID));
                    if (member != null) {
                        updatePlayerTags(member);
                        msg(member, "&cThe clan " + clanName + " has been disbanded.");
                    }
                }
                clansConfig.set(P_CLANS + clanName, null);
                scheduleSave();
                return msg(p, "&aYou have disbanded your clan.");
            }
            case "sethome" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                if (!isClanOwner(uuid, clanName)) return msg(p, "&cOnly the owner can set the clan home.");
                clansConfig.set(P_CLANS + clanName + P_CLAN_HOME, p.getLocation());
                scheduleSave();
                return msg(p, "&aClan home has been set to your current location.");
            }
            case "home" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                Location clanHome = clansConfig.getLocation(P_CLANS + clanName + P_CLAN_HOME);
                if (clanHome == null) return msg(p, "&cYour clan does not have a home set.");
                recordLastLocation(p);
                p.teleport(clanHome);
                return msg(p, "&aYou have teleported to the clan home.");
            }
            case "bank" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                // Any member can view the bank.
                double clanBalance = clansConfig.getDouble(P_CLANS + clanName + P_CLAN_BALANCE, 0.0);
                return msg(p, "&eClan balance: &f" + clanBalance + "$");
            }
            case "deposit" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                if (args.length < 2) return msg(p, "&7/clan deposit <amount>");
                try {
                    double amount = Double.parseDouble(args[1]);
                    if (amount <= 0) return msg(p, "&cAmount must be positive.");
                    // Money moves from the player's balance to clans.<name>.balance only if the
                    // player has at least the amount.
                    double playerBalance = dataConfig.getDouble(P_USERS + uuid + P_BALANCE);
                    if (playerBalance < amount) return msg(p, "&cYou don't have enough funds.");
                    dataConfig.set(P_USERS + uuid + P_BALANCE, playerBalance - amount);
                    double currentClanBalance = clansConfig.getDouble(P_CLANS + clanName + P_CLAN_BALANCE, 0.0);
                    clansConfig.set(P_CLANS + clanName + P_CLAN_BALANCE, currentClanBalance + amount);
                    scheduleSave();
                    return msg(p, "&aYou have deposited " + amount + "$ into the clan bank.");
                } catch (NumberFormatException e) {
                    return msg(p, MSG_INVALID_NUMBER);
                }
            }
            case "withdraw" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                if (!isClanOwner(uuid, clanName))
                    return msg(p, "&cOnly the owner can withdraw from the clan bank.");
                if (args.length < 2) return msg(p, "&7/clan withdraw <amount>");
                try {
                    double amount = Double.parseDouble(args[1]);
                    if (amount <= 0) return msg(p, "&cAmount must be positive.");
                    double currentClanBalance = clansConfig.getDouble(P_CLANS + clanName + P_CLAN_BALANCE, 0.0);
                    if (currentClanBalance < amount) return msg(p, "&cThe clan bank does not have enough funds.");
                    clansConfig.set(P_CLANS + clanName + P_CLAN_BALANCE, currentClanBalance - amount);
                    // Credited through addMoney, which starts from 0.0 if the player has no
                    // balance.
                    addMoney(p.getUniqueId(), amount);
                    scheduleSave();
                    return msg(p, "&aYou have withdrawn " + amount + "$ from the clan bank.");
                } catch (NumberFormatException e) {
                    return msg(p, MSG_INVALID_NUMBER);
                }
            }
            case "panel", "menu" -> {
                if (clanName == null) return msg(p, "&cYou are not in a clan.");
                openClanPanel(p, clanName);
                return true;
            }
        }
        return msg(p, "&cUnknown clan subcommand.");
    }

    /**
     * An online target is found by exact name and the UUID comes from the offline lookup by name.
     * Offline targets are accepted if they have played before, and unban accepts any name.
     */
    private boolean handlePunishmentCommands(Player p, String command, String[] args) {
        if (!hasPerm(p, "system.admin.punish")) return msg(p, MSG_NO_PERMS);
        if (args.length < 1) return msg(p, "&cPlease specify a player.");
        Player target = Bukkit.getPlayerExact(args[0]);
        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(args[0]);
        if (target == null && !command.equals("unban") && !offlineTarget.hasPlayedBefore())
            return msg(p, MSG_PLAYER_OFFLINE);
        UUID targetUUID = offlineTarget.getUniqueId();
        // tempban and mute take a duration before the reason
        int reasonIndex = command.equals("tempban") || command.equals("mute") ? 2 : 1;
        // With "/tempban Name 2h griefing at spawn", args[1] is the duration and the reason is
        // "griefing at spawn"; for the other commands the reason starts at args[1].
        String reason = args.length > reasonIndex ? String.join(" ", Arrays.copyOfRange(args, reasonIndex, args.length)) : "No reason specified.";
        switch (command) {
            case "kick" -> {
                // A kick needs the player online and returns before scheduleSave, since it changes
                // no data.
                if (target != null) {
                    target.kickPlayer(format("&cYou have been kicked.\n&fReason: " + reason));
                    Bukkit.broadcastMessage(format("&ePlayer " + target.getName() + " was kicked. Reason: " + reason));
                    return true;
                } else return msg(p, MSG_PLAYER_OFFLINE);
            }
            case "ban" -> {
                punishmentsConfig.set("bans." + targetUUID + ".reason", reason);
                // -1 marks a ban with no end, as onJoin reads it.
                punishmentsConfig.set("bans." + targetUUID + ".expires", -1);
                if (target != null) target.kickPlayer(format("&cYou have been permanently banned.\n&fReason: " + reason));
                Bukkit.broadcastMessage(format("&ePlayer " + args[0] + " has been permanently banned. Reason: " + reason));
            }
            case "tempban", "mute" -> {
                if (args.length < 2) return msg(p, "&cPlease specify a duration (e.g., 10m, 2h, 3d).");
                long duration = parseDuration(args[1]);
                if (duration <= 0) return msg(p, "&cInvalid time format.");
                // Stored as an absolute epoch time in milliseconds; onJoin and onChat compare it
                // with the current time.
                long expires = System.currentTimeMillis() + duration;
                // Mutes and bans use the same reason and expires shape, under mutes.<uuid> and
                // bans.<uuid>.
                String type = command.equals("mute") ? "mutes" : "bans";
                punishmentsConfig.set(type + "." + targetUUID + ".reason", reason);
                punishmentsConfig.set(type + "." + targetUUID + ".expires", expires);
                if (type.equals("bans") && target != null) target.kickPlayer(format("&cYou have been temporarily banned.\n&fReason: " + reason));
                Bukkit.broadcastMessage(format("&ePlayer " + args[0] + " has been " + (type.equals("bans") ? "banned" : "muted") + " for " + args[1] + ". Reason: " + reason));
            }
            case "unban" -> {
                // Removes the whole bans.<uuid> entry, permanent or timed.
                punishmentsConfig.set("bans." + targetUUID, null);
                Bukkit.broadcastMessage(format("&ePlayer " + args[0] + " has been unbanned."));
            }
            case "unmute" -> {
                punishmentsConfig.set("mutes." + targetUUID, null);
                Bukkit.broadcastMessage(format("&ePlayer " + args[0] + " has been unmuted."));
            }
        }
        scheduleSave();
        return true;
    }

    /**
     * Treats the last character as the unit and the rest as a whole number: "10m" is 600000, "2h"
     * 7200000, "3d" 259200000. An unknown unit returns -1, an empty or non-numeric string throws
     * and also returns -1, and "0m" gives 0, which callers reject.
     */
    private long parseDuration(String timeStr) {
        try {
            char unit = timeStr.charAt(timeStr.length() - 1);
            long value = Long.parseLong(timeStr.substring(0, timeStr.length() - 1));
            return switch (unit) {
                case 's' -> value * 1000;
                case 'm' -> value * 60 * 1000;
                case 'h' -> value * 60 * 60 * 1000;
                case 'd' -> value * 24 * 60 * 60 * 1000;
                default -> -1;
            };
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * One head per member, the owner's name in gold; the kick hint appears only when the viewer is
     * the owner and the head is someone else. Size rounds up to rows of 9, so 12 members give 18
     * slots.
     */
    private void openClanPanel(Player p, String clanName) {
        List<String> memberUUIDs = clansConfig.getStringList(P_CLANS + clanName + P_CLAN_MEMBERS);
        int size = (int) (Math.ceil(memberUUIDs.size() / 9.0) * 9.0);
        Inventory inv = Bukkit.createInventory(null, Math.max(9, Math.min(54, size)), format("&0Clan Management: " + clanName));
        for (String uuidStr : memberUUIDs) {
            UUID memberUUID = UUID.fromString(uuidStr);
            OfflinePlayer member = Bukkit.getOfflinePlayer(memberUUID);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta == null) continue;
            meta.setOwningPlayer(member);
            meta.setDisplayName(format(isClanOwner(memberUUID, clanName) ? "&6" + member.getName() : "&f" + member.getName()));
            List<String> lore = new ArrayList<>();
            if (isClanOwner(p.getUniqueId(), clanName) && !p.getUniqueId().equals(memberUUID))
                lore.add(format("&cClick to kick"));
            meta.setLore(lore);
            head.setItemMeta(meta);
            inv.addItem(head);
        }
        p.openInventory(inv);
    }

    /**
     * Re-checks ownership on click, then runs /clan kick by name so its checks apply; that command
     * needs the member online, so clicking an offline member's head only reports them offline.
     */
    private void handleClanPanelClick(Player p, ItemStack clickedItem) {
        String clanName = getPlayerClan(p.getUniqueId());
        if (clanName == null || !isClanOwner(p.getUniqueId(), clanName)) return;
        SkullMeta meta = (SkullMeta) clickedItem.getItemMeta();
        OfflinePlayer target = meta != null ? meta.getOwningPlayer() : null;
        if (target != null && !target.getUniqueId().equals(p.getUniqueId())) {
            p.performCommand("clan kick " + target.getName());
            p.closeInventory();
        }
    }

    /**
     * Warps are stored per owner under warps.<uuid>.<name> in playerwarps.yml.
     */
    private boolean handlePlayerWarpCommand(Player p, String[] args) {
        if (args.length == 0) {
            openPwarpList(p);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "set" -> {
                if (!hasPerm(p, "system.pwarp.create")) return msg(p, MSG_NO_PERMS);
                if (args.length < 2) return msg(p, "&7/pwarp set <name>");
                String warpName = args[1];
                int limit = getPwarpLimit(p);
                // Counts the owner's existing warps; at the limit even re-setting an existing name
                // is refused, so with limit 1 and one warp any further set fails.
                if (pwarpsConfig.getConfigurationSection("warps." + p.getUniqueId()) != null && pwarpsConfig.getConfigurationSection("warps." + p.getUniqueId()).getKeys(false).size() >= limit)
                    return msg(p, "&cYou have reached your warp limit (" + limit + ").");
                pwarpsConfig.set("warps." + p.getUniqueId() + "." + warpName, p.getLocation());
                scheduleSave();
                return msg(p, "&aPlayer warp '" + warpName + "' created!");
            }
            case "delete" -> {
                if (args.length < 2) return msg(p, "&7/pwarp delete <name>");
                String delWarpName = args[1];
                // Players can delete only warps under their own UUID.
                if (!pwarpsConfig.contains("warps." + p.getUniqueId() + "." + delWarpName))
                    return msg(p, "&cYou don't have a warp with that name.");
                pwarpsConfig.set("warps." + p.getUniqueId() + "." + delWarpName, null);
                scheduleSave();
                return msg(p, "&aPlayer warp '" + delWarpName + "' deleted.");
            }
            case "list" -> {
                openPwarpList(p);
                return true;
            }
            default -> {
                if (!hasPerm(p, "system.pwarp.use")) return msg(p, MSG_NO_PERMS);
                return msg(p, "&cThis feature is under development. Use /pwarp to see the list.");
            }
        }
    }

    /**
     * Operators get 100; otherwise the highest system.pwarp.limit.N from 10 down to 1 wins, so
     * holding limit.1 and limit.10 gives 10, and no grant gives 1.
     */
    private int getPwarpLimit(Player p) {
        if (p.isOp()) return 100;
        for (int i = 10; i > 0; i--) {
            if (hasPerm(p, "system.pwarp.limit." + i)) return i;
        }
        return 1;
    }

    /**
     * Lists every owner's warps in a 54-slot menu, with the owner's name as visible lore; entries
     * past 54 are dropped by addItem.
     */
    private void openPwarpList(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, format("&0Player Warps"));
        ConfigurationSection warpsSection = pwarpsConfig.getConfigurationSection("warps");
        if (warpsSection == null) {
            msg(p, "&cNo one has created a player warp yet.");
            return;
        }
        for (String ownerUUIDStr : warpsSection.getKeys(false)) {
            ConfigurationSection ownerWarpsSection = pwarpsConfig.getConfigurationSection("warps." + ownerUUIDStr);
            if (ownerWarpsSection == null) continue;
            for (String warpName : ownerWarpsSection.getKeys(false)) {
                OfflinePlayer owner = Bukkit.getOfflinePlayer(UUID.fromString(ownerUUIDStr));
                ItemStack item = createGuiItem(Material.GRASS_BLOCK, "&a" + warpName, "&7Owner: " + owner.getName());
                ItemMeta meta = item.getItemMeta();
                if (meta == null) continue;
                List<String> lore = meta.hasLore() && meta.getLore() != null ? meta.getLore() : new ArrayList<>();
                // Hidden lines read back by handlePwarpListClick
                lore.add(ChatColor.BLACK + ownerUUIDStr);
                lore.add(ChatColor.BLACK + warpName);
                meta.setLore(lore);
                item.setItemMeta(meta);
                inv.addItem(item);
            }
        }
        p.openInventory(inv);
    }

    private void handlePwarpListClick(Player p, ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return;
        List<String> lore = meta.getLore();
        // Needs the owner line plus the two hidden lines; the UUID and warp name are the
        // second-to-last and last lines.
        if (lore == null || lore.size() < 3) return;
        String ownerUUID = ChatColor.stripColor(lore.get(lore.size() - 2));
        String warpName = ChatColor.stripColor(lore.getLast());
        Location loc = pwarpsConfig.getLocation("warps." + ownerUUID + "." + warpName);
        if (loc != null) {
            recordLastLocation(p);
            p.teleport(loc);
            msg(p, "&7You teleported to the warp '" + warpName + "'.");
        } else {
            msg(p, "&cError! Warp not found.");
        }
        p.closeInventory();
    }

    /**
     * sell lists the whole main-hand stack under a random listing ID with a 24-hour expiry and
     * clears the hand; collect opens the collection box; no or unknown subcommand opens page 0.
     */
    private boolean handleAuctionCommand(Player p, String[] args) {
        if (!hasPerm(p, "system.auction.use")) return msg(p, MSG_NO_PERMS);
        if (args.length > 0) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "sell" -> {
                    if (!hasPerm(p, "system.auction.sell")) return msg(p, MSG_NO_PERMS);
                    if (args.length < 2) return msg(p, "&7/ah sell <price>");
                    try {
                        double price = Double.parseDouble(args[1]);
                        if (price <= 0) return msg(p, "&cPrice must be positive.");
                        ItemStack itemInHand = p.getInventory().getItemInMainHand();
                        if (itemInHand.getType() == Material.AIR)
                            return msg(p, "&cTake an item in your hand to put it up for auction.");
                        String listingId = UUID.randomUUID().toString();
                        auctionConfig.set("listings." + listingId + ".item", itemInHand);
                        auctionConfig.set("listings." + listingId + ".seller-uuid", p.getUniqueId().toString());
                        auctionConfig.set("listings." + listingId + ".seller-name", p.getName());
                        auctionConfig.set("listings." + listingId + ".price", price);
                        // 24 * 60 * 60 * 1000 is 86400000, which fits in an int before being added
                        // to the long time.
                        auctionConfig.set("listings." + listingId + ".expires", System.currentTimeMillis() + (24 * 60 * 60 * 1000));
                        // The hand is cleared only after the listing has been written.
                        p.getInventory().setItemInMainHand(null);
                        scheduleSave();
                        return msg(p, "&aYou have listed an item on the auction for " + price + "$");
                    } catch (NumberFormatException e) {
                        return msg(p, MSG_INVALID_NUMBER);
                    }
                }
                case "collect" -> {
                    openAuctionCollectGUI(p);
                    return true;
                }
            }
        }
        openAuctionGUI(p, 0);
        return true;
    }

    /**
     * Before drawing, moves expired listings into the seller's collection box. Shows up to 45
     * listings per page, so page 1, titled Page 2, shows entries 45 to 89; slots 45 and 53 hold
     * arrows and 49 the collect button.
     */
    private void openAuctionGUI(Player p, int page) {
        Inventory inv = Bukkit.createInventory(null, 54, format("&0Auction House (Page " + (page + 1) + ")"));
        ConfigurationSection listingsSection = auctionConfig.getConfigurationSection("listings");
        if (listingsSection == null) {
            inv.setItem(49, createGuiItem(Material.GOLD_INGOT, "&6Collect Items/Money", "&7/ah collect"));
            p.openInventory(inv);
            return;
        }
        List<String> listings = new ArrayList<>(listingsSection.getKeys(false));
        // Expired listings are moved back to the seller's collection box
        listings.removeIf(id -> {
            // A listing without expires reads 0 and is treated as expired.
            long expires = auctionConfig.getLong("listings." + id + ".expires");
            if (expires < System.currentTimeMillis()) {
                String sellerUUID = auctionConfig.getString("listings." + id + ".seller-uuid");
                ItemStack item = auctionConfig.getItemStack("listings." + id + ".item");
                // Returned items go under collect.<seller>.<random key>, next to the money section
                // that sales write.
                auctionConfig.set("collect." + sellerUUID + "." + UUID.randomUUID(), item);
                auctionConfig.set("listings." + id, null);
                return true;
            }
            return false;
        });
        // Runs on every open, whether or not anything expired.
        scheduleSave();
        int startIndex = page * 45;
        for (int i = 0; i < 45; i++) {
            if (startIndex + i >= listings.size()) break;
            String id = listings.get(startIndex + i);
            // Cloned so the display lore and listing tag stay out of the stored item.
            ItemStack item = Objects.requireNonNull(auctionConfig.getItemStack("listings." + id + ".item")).clone();
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            List<String> lore = meta.hasLore() && meta.getLore() != null ? meta.getLore() : new ArrayList<>();
            lore.add(" ");
            lore.add(format("&7Seller: &f" + auctionConfig.getString("listings." + id + ".seller-name")));
            lore.add(format("&7Price: &a" + auctionConfig.getDouble("listings." + id + ".price", 0.0) + "$"));
            meta.getPersistentDataContainer().set(auctionIdKey, PersistentDataType.STRING, id);
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.setItem(i, item);
        }
        if (page > 0) inv.setItem(45, createGuiItem(Material.ARROW, "&cPrevious Page", ""));
        // The next arrow appears only when listings remain beyond this page; with 50 listings page
        // 0 shows it and page 1 does not.
        if (listings.size() > (page + 1) * 45) inv.setItem(53, createGuiItem(Material.ARROW, "&aNext Page", ""));
        inv.setItem(49, createGuiItem(Material.GOLD_INGOT, "&6Collect Items/Money", "&7/ah collect"));
        p.openInventory(inv);
    }

    /**
     * The page comes from the digits in the title: "§0Auction House (Page 3)" keeps "03", which
     * parses to 3, page index 2. Empty slots are ignored, so the arrows respond only when present.
     */
    private void handleAuctionGUIClick(Player p, InventoryClickEvent e) {
        if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;
        String title = e.getView().getTitle();
        String pageNumStr = title.replaceAll("[^0-9]", "");
        int page = pageNumStr.isEmpty() ? -1 : Integer.parseInt(pageNumStr) - 1;
        if (e.getSlot() == 45 && page > 0) {
            openAuctionGUI(p, page - 1);
            return;
        }
        if (e.getSlot() == 53) {
            openAuctionGUI(p, page + 1);
            return;
        }
        if (e.getSlot() == 49) {
            p.performCommand("ah collect");
            return;
        }
        // A listing is bought only if still in auction.yml, so one bought or expired since the
        // menu opened is ignored. The buyer needs the price and one free slot.
        if (e.getSlot() < 45) {
            ItemStack item = e.getCurrentItem();
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;
            if (!meta.getPersistentDataContainer().has(auctionIdKey, PersistentDataType.STRING)) return;
            String id = meta.getPersistentDataContainer().get(auctionIdKey, PersistentDataType.STRING);
            if (!auctionConfig.contains("listings." + id)) return;
            double price = auctionConfig.getDouble("listings." + id + ".price");
            double balance = dataConfig.getDouble(P_USERS + p.getUniqueId() + P_BALANCE);
            if (balance < price) {
                msg(p, "&cYou don't have enough funds.");
                return;
            }
            if (p.getInventory().firstEmpty() == -1) {
                msg(p, "&cYour inventory is full.");
                return;
            }
            String sellerUUID = auctionConfig.getString("listings." + id + ".seller-uuid");
            ItemStack boughtItem = auctionConfig.getItemStack("listings." + id + ".item");
            dataConfig.set(P_USERS + p.getUniqueId() + P_BALANCE, balance - price);
            // The seller is paid through a separate money entry per sale, so three sales show as
            // three nuggets to collect.
            auctionConfig.set("collect." + sellerUUID + ".money." + UUID.randomUUID(), price);
            auctionConfig.set("listings." + id, null);
            // The buyer gets the stored stack without the display lore.
            p.getInventory().addItem(boughtItem);
            scheduleSave();
            msg(p, "&aYou have successfully purchased the item!");
            p.closeInventory();
        }
    }

    /**
     * Shows money entries as gold nuggets and returned items as themselves, each tagged with its
     * collection key; up to 54 entries fit.
     */
    private void openAuctionCollectGUI(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, format("&0Auction: Collect"));
        String path = "collect." + p.getUniqueId();
        // With no collect section at all, only a message is sent and no menu opens.
        if (auctionConfig.getConfigurationSection(path) == null) {
            msg(p, "&cYou have no items or money to collect.");
            return;
        }
        ConfigurationSection moneySection = auctionConfig.getConfigurationSection(path + ".money");
        if (moneySection != null) {
            for (String key : moneySection.getKeys(false)) {
                double amount = auctionConfig.getDouble(path + ".money." + key, 0.0);
                ItemStack item = createGuiItem(Material.GOLD_NUGGET, "&eCollect " + amount + "$", "&7Click to collect");
                ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().set(collectIdKey, PersistentDataType.STRING, key);
                item.setItemMeta(meta);
                inv.addItem(item);
            }
        }
        ConfigurationSection itemsSection = auctionConfig.getConfigurationSection(path);
        if (itemsSection == null) {
            p.openInventory(inv);
            return;
        }
        for (String key : itemsSection.getKeys(false)) {
            // Skips the money section, which holds amounts, not items.
            if (key.equals("money")) continue;
            ItemStack item = auctionConfig.getItemStack(path + "." + key);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                if (meta == null) continue;
                meta.getPersistentDataContainer().set(collectIdKey, PersistentDataType.STRING, key);
                item.setItemMeta(meta);
                inv.addItem(item);
            }
        }
        p.openInventory(inv);
    }

    /**
     * An ID under money is paid out; otherwise it is an item and needs a free slot. Each collected
     * entry is removed from auction.yml.
     */
    private void handleAuctionCollectClick(Player p, ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        if (!meta.getPersistentDataContainer().has(collectIdKey, PersistentDataType.STRING)) return;
        String id = meta.getPersistentDataContainer().get(collectIdKey, PersistentDataType.STRING);
        String path = "collect." + p.getUniqueId();
        if (auctionConfig.contains(path + ".money." + id)) {
            double amount = auctionConfig.getDouble(path + ".money." + id, 0.0);
            addMoney(p.getUniqueId(), amount);
            auctionConfig.set(path + ".money." + id, null);
            msg(p, "&aYou collected " + amount + "$");
        } else {
            if (p.getInventory().firstEmpty() == -1) {
                msg(p, "&cYour inventory is full.");
                return;
            }
            // Requires an empty slot, so a full inventory refuses even an item that could stack.
            p.getInventory().addItem(auctionConfig.getItemStack(path + "." + id));
            auctionConfig.set(path + "." + id, null);
            msg(p, "&aYou collected your item.");
        }
        scheduleSave();
    }

    /**
     * Vault numbers run from 1 to the player's limit. Saved contents load with nulls removed, so
     * items move up to fill gaps: a saved list A, empty, B opens with A in slot 0 and B in slot 1.
     */
    private boolean handleVaultCommand(Player p, String[] args) {
        if (!hasPerm(p, "system.pv.use")) return msg(p, MSG_NO_PERMS);
        if (args.length < 1) return msg(p, "&7/pv <number>");
        try {
            int vaultNum = Integer.parseInt(args[0]);
            if (vaultNum <= 0) return msg(p, "&cVault number must be positive.");
            int maxVaults = getPlayerVaultLimit(p);
            if (vaultNum > maxVaults) return msg(p, "&cYou do not have access to vault #" + vaultNum + ". Your limit is " + maxVaults + ".");

            // The player is the holder and every vault has 54 slots whatever its number.
            Inventory vault = Bukkit.createInventory(p, 54, format("&0Player Vault #" + vaultNum));

            List<?> rawList = vaultsConfig.getList("vaults." + p.getUniqueId() + "." + vaultNum);
            if (rawList != null) {
                ItemStack[] contents = rawList.stream()
                        .filter(Objects::nonNull)
                        .filter(ItemStack.class::isInstance)
                        .map(ItemStack.class::cast)
                        .toArray(ItemStack[]::new);
                vault.setContents(contents);
            }

            // Recorded before openInventory so the close handler knows which vault to write.
            openVaults.put(p.getUniqueId(), vaultNum);
            p.openInventory(vault);
            return true;
        } catch (NumberFormatException e) {
            return msg(p, MSG_INVALID_NUMBER);
        }
    }

    /**
     * Operators get 50; otherwise the highest system.pv.amount.N from 50 down to 1 wins, and no
     * grant gives 0, which refuses every vault number.
     */
    private int getPlayerVaultLimit(Player p) {
        if (p.isOp()) return 50;
        for (int i = 50; i > 0; i--) {
            if (hasPerm(p, "system.pv.amount." + i)) return i;
        }
        return 0;
    }
}
