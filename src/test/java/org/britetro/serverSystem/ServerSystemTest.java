/*
 * Drives the ServerSystem plug-in end to end through the Server class, in a folder that is new for
 * each test. Each test feeds console-style action lines to Server.act, then checks the chat lines
 * players received, player state such as location and display name, or the YAML files the plug-in
 * saved under plugins/ServerSystem. The helpers build on one another: player joins and registers,
 * op first adds the name to the operator set, and file ticks once before reading so that queued
 * saves reach the disk. A restart is stop followed by start, which builds a new Server over the
 * same folder, so players.yml and the plug-in's files carry over.
 */
package org.britetro.serverSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of ServerSystem, played on the stand-in server that loads it from plugin.yml. */
class ServerSystemTest {
    /**
     * JUnit makes a new empty folder for each test, so no saved file leaks from one test into
     * another; a restart inside one test reuses it.
     */
    @TempDir
    File dir;
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Null output means received lines are only kept on each Player, not printed; the
        // constructor also makes this the server that Bukkit's static methods use.
        server = new Server(dir, null);
        // The test class loader finds plugin.yml and the plug-in classes on the test classpath, so
        // load reads the command table from there and enables the plug-in.
        server.load(getClass().getClassLoader());
    }

    private void act(String... lines) {
        // Each line runs to completion before the next, and nothing scheduled runs unless a tick
        // line or file() advances time.
        for (String line : lines) server.act(line);
    }

    /** A player who joined and registered with the password "pw". */
    private Player player(String name) {
        // Registering is needed first, because before it even /money is refused, as
        // accountsRegisterAndLogIn shows.
        act("join " + name, name + " /register pw");
        // Null when the player was kicked during the join, for example while banned.
        return Bukkit.getPlayerExact(name);
    }

    private Player op(String name) {
        // The name is in the operator set before the join, so the player has op rights from the
        // start, such as /eco and the admin prefix.
        act("op " + name);
        return player(name);
    }

    private static String last(Player p) {
        return p.received().getLast();
    }

    /** The line received that many lines before the last. */
    private static String last(Player p, int back) {
        // With back 0 this is the last line and with back 1 the one before it, used where an
        // action sends two lines and the first is checked.
        return p.received().get(p.received().size() - 1 - back);
    }

    private static boolean got(Player p, String text) {
        // Matches substrings over everything the player ever received, earlier lines included;
        // last() is used where order matters.
        return p.received().stream().anyMatch(line -> line.contains(text));
    }

    /** The file as saved, after one tick in which the saves that the plug-in asked for run. */
    private YamlConfiguration file(String name) {
        // One tick is enough for work queued with runTask, which Server runs at the next tick;
        // every call advances time by one tick, which the autosave test counts on.
        server.tick(1);
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/ServerSystem/" + name));
    }

    private String user(Player p, String key) {
        // Values are compared as text, such as "89.5"; a missing key reads as null, as after
        // leaving a clan.
        return file("database.yml").getString("users." + p.getUniqueId() + "." + key);
    }

    @Test
    void startCreatesTheFilesAndStopSavesThem() {
        // All ten files must exist right after enable, before any tick or join.
        for (String name : List.of("database", "permissions", "kits", "warps", "clans", "shop", "punishments", "playerwarps", "auction", "vaults"))
            assertTrue(new File(dir, "plugins/ServerSystem/" + name + ".yml").exists(), name);
        YamlConfiguration perms = file("permissions.yml");
        assertEquals("&7[Player] ", perms.getString("groups.default.prefix"));
        assertEquals("&4[Admin] ", perms.getString("groups.admin.prefix"));
        assertTrue(perms.getStringList("groups.default.permissions").contains("system.pay"));
        assertTrue(perms.getStringList("groups.admin.permissions").contains("system.admin.eco"));
        // Comparing as a list also checks the order getKeys gives, blocks then ores.
        assertEquals(List.of("blocks", "ores"), List.copyOf(file("shop.yml").getConfigurationSection("categories").getKeys(false)));
        Player alice = player("alice");
        // Slot 2 of the job menu is the miner job, and one STONE pays 0.7, so stop alone must save
        // 100 + 0.7 = 100.7 without any autosave tick.
        act("alice /job", "alice click 2", "alice break STONE", "stop");
        // Server.stop dropped every task, so the tick in user() runs nothing and the file holds
        // what onDisable wrote.
        assertEquals("100.7", user(alice, "balance"));
    }

    @Test
    void accountsRegisterAndLogIn() {
        // alice has joined but not registered, so /money is refused with the log-in notice.
        act("join alice", "alice /money");
        Player alice = Bukkit.getPlayerExact("alice");
        assertEquals("You must log in to your account first!", last(alice));
        // After a second of ticks, 20 at 20 per second, the action-bar reminder appears; it reads
        // REGISTER here because no account exists yet.
        act("tick 20");
        assertEquals("[ACTION_BAR] REGISTER: /register <password>", last(alice));
        act("alice /register secret");
        assertEquals("You have been registered!", last(alice));
        // The password is stored hashed, not as typed: the pbkdf2 tag, the count 65536, then two
        // further non-empty fields.
        assertTrue(user(alice, "password").matches("pbkdf2\\$65536\\$[^$]+\\$[^$]+"));
        assertEquals("100.0", user(alice, "balance"));
        // Rejoining makes a new Player object, so alice is looked up again; the account now
        // exists, so the reminder reads LOGIN.
        act("quit alice", "join alice", "alice /money");
        alice = Bukkit.getPlayerExact("alice");
        assertEquals("You must log in to your account first!", last(alice));
        act("tick 20");
        assertEquals("[ACTION_BAR] LOGIN: /login <password>", last(alice));
        act("alice /login secret");
        assertEquals("You have successfully logged in!", last(alice));
    }

    @Test
    void beforeLoginMovesAreUndoneAndDamageChatAndBreakingCancelled() {
        Player bob = player("bob");
        // All of this happens before alice registers: the move to 5 65 5 is expected to be undone
        // to spawn 0 65 0, and the damage, the chat line and the block break to be cancelled.
        act("join alice", "alice move 5 65 5", "alice hurt", "alice hello", "alice break STONE");
        Player alice = Bukkit.getPlayerExact("alice");
        assertEquals("[at] 0.0 65.0 0.0", last(alice));
        // bob is registered, so he would receive hello if the chat went through; the server sends
        // [hurt] and [broke] only for events that were not cancelled.
        assertFalse(got(alice, "[hurt]") || got(bob, "hello") || got(alice, "[broke]"));
        act("alice /register pw", "alice move 5 65 5", "alice hurt");
        // After registering, the same move stays.
        assertEquals("5.0 65.0 5.0", alice.getLocation().toString());
        assertEquals("[hurt]", last(alice));
    }

    @Test
    void loginTriesRunOutOnTheFifthAndPlainPasswordsAreUpgraded() throws Exception {
        Player alice = player("alice");
        act("quit alice", "join alice");
        alice = Bukkit.getPlayerExact("alice");
        // Four wrong tries leave one; the fifth kicks, so five tries in all.
        for (int i = 0; i < 4; i++) act("alice /login wrong");
        assertEquals("Invalid password! Attempts left: 1", last(alice));
        act("alice /login wrong");
        assertEquals("[kicked] You have exhausted all login attempts!", last(alice));
        assertNull(Bukkit.getPlayerExact("alice"));
        // stop makes the plug-in write its files; the test then swaps the hash for a plain-text
        // password and starts again on the same folder.
        server.stop();
        YamlConfiguration data = file("database.yml");
        data.set("users." + alice.getUniqueId() + ".password", "plain");
        data.save(new File(dir, "plugins/ServerSystem/database.yml"));
        start();
        act("join alice", "alice /login plain");
        // The plain password is accepted, and the next check expects it rewritten in pbkdf2 form.
        assertEquals("You have successfully logged in!", last(Bukkit.getPlayerExact("alice")));
        assertTrue(user(alice, "password").startsWith("pbkdf2$"));
    }

    @Test
    void balanceOwnAndOthersWithPermission() {
        Player alice = op("alice");
        Player bob = player("bob");
        // alice, as op, may look up bob; bob is not op, so /balance alice is expected to show his
        // own balance instead.
        act("alice /bal bob", "bob /balance alice");
        assertEquals("bob's balance: 100.0$", last(alice));
        assertEquals("Your balance: 100.0$", last(bob));
    }

    @Test
    void payTakesTaxAndRefusesShortFundsBadNumbersAndMissingPlayers() {
        Player alice = player("alice");
        Player bob = player("bob");
        act("alice /pay bob 10");
        // The sender pays a 5% tax on top: 10 costs alice 10.5, leaving 89.5, while bob gets the
        // full 10.
        assertEquals("You sent 10.0$ to bob. (Tax: 0.5$)", last(alice));
        assertEquals("+ 10.0$ from alice", last(bob));
        assertEquals("89.5", user(alice, "balance"));
        assertEquals("110.0", user(bob, "balance"));
        // 86 with tax costs 90.3, more than the 89.5 left, so it is refused; 85 would cost 89.25
        // and go through.
        act("alice /pay bob 86");
        assertEquals("You don't have enough funds (including 5% tax).", last(alice));
        act("alice /pay bob ten");
        assertEquals("Please enter a valid number.", last(alice));
        // carol never joined.
        act("alice /pay carol 1");
        assertEquals("Player is offline.", last(alice));
        assertEquals("89.5", user(alice, "balance"));
        // dave is online but not registered when paid; the 5 is still expected on his new account,
        // 100 + 5.
        act("join dave", "alice /pay dave 5", "dave /register pw", "dave /money");
        assertEquals("Your balance: 105.0$", last(Bukkit.getPlayerExact("dave")));
    }

    @Test
    void ecoSetsGivesAndTakes() {
        Player alice = op("alice");
        Player bob = player("bob");
        // set then give: 500 + 50 = 550; /economy works like /eco.
        act("alice /eco set bob 500", "alice /economy give bob 50");
        assertEquals("550.0", user(bob, "balance"));
        // Taking more than the balance stops at 0.0 instead of going negative.
        act("alice /eco take bob 1000");
        assertEquals("0.0", user(bob, "balance"));
        // bob is neither op nor granted an eco permission.
        act("bob /eco give bob 5");
        assertEquals("You do not have permission to execute this command.", last(bob));
    }

    @Test
    void homeIsKeptAcrossARestart() throws Exception {
        Player alice = player("alice");
        act("alice /home");
        assertEquals("Home not set!", last(alice));
        // stop saves and start restarts on the same folder, so alice must log in again with the
        // password set by player().
        act("alice move 7 65 8", "alice /sethome", "stop");
        start();
        act("join alice", "alice /login pw", "alice /home");
        alice = Bukkit.getPlayerExact("alice");
        assertTrue(got(alice, "[teleport] 7.0 65.0 8.0"));
        assertEquals("You are home.", last(alice));
    }

    @Test
    void teleportRequestsGoToTheTargetAndNotToOneselfAndExpire() throws Exception {
        Player alice = player("alice");
        Player bob = player("bob");
        act("alice /tpa alice");
        assertEquals("You cannot send a request to yourself!", last(alice));
        // bob moves so that the target differs from spawn; tpyes works like tpaccept.
        act("bob move 30 65 40", "alice /tpa bob", "bob /tpyes");
        assertEquals("[teleport] 30.0 65.0 40.0", last(alice));
        // The first accept used up the request.
        act("bob /tpaccept");
        assertEquals("No pending requests.", last(bob));
        // Five minutes of ticks do not expire a request; the test expects only the recorded send
        // time to count.
        act("alice /tpa bob", "tick 6000", "bob /tpaccept");
        assertEquals("Accepted.", last(bob));
        act("alice /tpa bob");
        // Backdating the send time by 61 s, past the 60 s limit, expires the request without
        // waiting.
        requestTimes().put(bob.getUniqueId(), System.currentTimeMillis() - 61_000);
        act("tick 6000", "bob /tpaccept");
        assertEquals("No pending requests.", last(bob));
    }

    /** The plug-in's record of when each teleport request was sent, to age one past 60 s without waiting. */
    @SuppressWarnings("unchecked")
    private Map<UUID, Long> requestTimes() throws ReflectiveOperationException {
        // Reads Server's private plugin field, then the plug-in's tpaRequestTime map; the map
        // itself is returned, not a copy, so a put changes what the plug-in sees.
        Field plugin = Server.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        // A renamed field throws NoSuchFieldException, which fails the test.
        Field times = ServerSystem.class.getDeclaredField("tpaRequestTime");
        times.setAccessible(true);
        return (Map<UUID, Long>) times.get(plugin.get(server));
    }

    @Test
    void backReturnsToTheDeathPlaceAndBeforeATeleport() {
        Player alice = op("alice");
        // die fires the death event and then the server moves alice to spawn, so /back must lead
        // to 10 65 10.
        act("alice move 10 65 10", "alice die", "alice /back");
        assertTrue(got(alice, "To return to your death location, use /back"));
        assertTrue(got(alice, "[teleport] 10.0 65.0 10.0"));
        // The warp takes alice from 3 65 3 to the warp at 10 65 10, and /back is expected to
        // return to 3 65 3.
        act("alice /setwarp w", "alice move 3 65 3", "alice /warp w", "alice /back");
        assertTrue(got(alice, "[teleport] 3.0 65.0 3.0"));
        // After a /back there is nothing left to return to.
        act("alice /back");
        assertEquals("No location to return to.", last(alice));
    }

    @Test
    void setpermGrantsAndTagsShowClanAndGroup() {
        op("alice");
        Player bob = player("bob");
        // The single node system.admin.eco is enough for /eco set.
        act("alice /setperm bob system.admin.eco", "bob /eco set bob 7");
        assertEquals("bob's balance set to 7.0$", last(bob));
        // The tags show only after 20 ticks have run.
        act("bob /clan create Red", "tick 20");
        // The clan tag comes first, then the default group prefix with &7 turned into §7.
        assertEquals("§c[Red]§r §7[Player] bob", bob.getDisplayName());
        assertEquals(bob.getDisplayName(), bob.getPlayerListName());
        // alice, an op, gets the admin group prefix &4[Admin] in the same form.
        assertEquals("§4[Admin] alice", Bukkit.getPlayerExact("alice").getDisplayName());
    }

    @Test
    void kitsAreCreatedGivenAndDeleted() {
        Player alice = op("alice");
        // createkit add opens an empty inventory; what is put there forms the kit when it is
        // closed.
        act("alice /createkit add starter");
        assertEquals("[inventory] Kit Creation: starter", last(alice));
        act("alice put 4 DIAMOND 3", "alice close");
        // The defaults passed here, 0 and true, are the opposite of the expected values, so a
        // missing key fails the check.
        assertEquals(3600, file("kits.yml").getInt("kits.starter.cooldown", 0));
        assertFalse(file("kits.yml").getBoolean("kits.starter.one-time", true));
        // The item put in kit slot 4 lands in slot 0 of alice's empty inventory.
        act("alice /kit starter", "alice inv");
        assertEquals("  0: DIAMOND x3", last(alice));
        act("alice /kits starter");
        // 3599 or 3600, since the claim and the check may fall on either side of a second.
        assertTrue(last(alice).matches("This kit will be available in 3(599|600) seconds\\."));
        act("alice /delkit starter", "alice /kit starter");
        assertEquals("Kit not found.", last(alice));
    }

    @Test
    void oneTimeKitIsRefusedOnceClaimed() throws Exception {
        Player alice = op("alice");
        // kit add works like createkit add; the kit is claimed once before it is made one-time.
        act("alice /kit add once", "alice put 0 EMERALD", "alice close", "alice /kit once");
        YamlConfiguration kits = file("kits.yml");
        kits.set("kits.once.one-time", true);
        kits.save(new File(dir, "plugins/ServerSystem/kits.yml"));
        // The reload reads the edited kits.yml, and the earlier claim now counts.
        act("alice /system reload", "alice /kit once");
        assertEquals("You have already claimed this one-time kit.", last(alice));
    }

    @Test
    void warpsAreSetUsedFromTheMenuAndDeleted() {
        Player alice = op("alice");
        act("alice move 20 65 20", "alice /setwarp spawn", "alice move 0 65 0", "alice /warp");
        assertTrue(got(alice, "[inventory] Warps"));
        // An entry shows material, count, the item name in quotes and the lore in brackets.
        assertEquals("  0: ENDER_PEARL x1 \"spawn\" [Click to teleport]", last(alice));
        act("alice click 0");
        assertTrue(got(alice, "[teleport] 20.0 65.0 20.0"));
        // warps with a name works like warp.
        act("alice /delwarp spawn", "alice /warps spawn");
        assertEquals("Warp spawn not found.", last(alice));
    }

    @Test
    void jobsPayForWorkAndCanBeQuit() {
        Player alice = player("alice");
        // Slot 6 picks a job in which one OAK_LOG pays 0.7 and 10 EXP toward 100.
        act("alice /job", "alice click 6", "alice break OAK_LOG");
        assertEquals("[ACTION_BAR] +0.7$ | EXP: 10/100", last(alice, 1));
        // STONE pays nothing in this job, as the final 100.7 shows, which is the one log alone.
        act("alice break STONE", "alice /job", "alice click 2");
        assertEquals("You must quit your other job first!", last(alice));
        // Going by the expected replies, slot 6 in a held job opens a further menu in which slot 5
        // leads back to the job selection and slot 3 quits.
        act("alice click 6", "alice click 5");
        assertEquals("[inventory] Job Selection", last(alice, 2));
        act("alice click 6", "alice click 3");
        assertEquals("You have quit your job.", last(alice));
        act("alice /money");
        assertEquals("Your balance: 100.7$", last(alice));
    }

    @Test
    void minerLevelsUpAtLevelTimesHundred() {
        Player alice = player("alice");
        act("alice /job", "alice click 2");
        // Ten STONE reach the 100 EXP that level 1 needs (level × 100); the bar then restarts at
        // 0/200 and the pay doubles from 0.7 to 1.4.
        for (int i = 0; i < 10; i++) act("alice break STONE");
        assertTrue(got(alice, "LVL UP! mine: 2"));
        assertEquals("[ACTION_BAR] +1.4$ | EXP: 0/200", last(alice, 1));
    }

    @Test
    void rtpGoesToTheSurfaceOnceAMinute() {
        Player alice = player("alice");
        act("alice /rtp");
        // Keeps only digits, minus signs and spaces; the first two numbers are taken as the
        // coordinates checked against ±2000.
        String[] at = last(alice).replaceAll("[^-0-9 ]", "").trim().split(" +");
        assertTrue(Math.abs(Integer.parseInt(at[0])) <= 2000 && Math.abs(Integer.parseInt(at[1])) <= 2000);
        // The same height as the spawn, 0 65 0.
        assertEquals(65.0, alice.getLocation().getY());
        // An immediate second /rtp hits the 60 s cooldown.
        act("alice /rtp");
        assertTrue(last(alice).startsWith("You can use /rtp once every 60 seconds."));
    }

    @Test
    void clansInviteChatBankHomeAndPanel() {
        Player alice = player("alice");
        Player bob = player("bob");
        // join matches the clan name whatever the case, red for Red; a chat line starting with !
        // goes to clan chat.
        act("alice /clan create Red", "alice /clan invite bob", "bob /c join red", "bob !hello");
        assertEquals("[Clan] bob: hello", last(alice));
        // 40 in and 15 out leave 25.
        act("bob /clan deposit 40", "alice /clan withdraw 15", "bob /clan bank");
        assertEquals("Clan balance: 25.0$", last(bob));
        act("alice move 9 65 9", "alice /clan sethome", "bob /clan home");
        assertTrue(got(bob, "[teleport] 9.0 65.0 9.0"));
        act("alice /clan panel");
        assertEquals("  1: PLAYER_HEAD x1 \"bob\" [Click to kick]", last(alice));
        // Clicking a member's head in the panel kicks them.
        act("alice click 1");
        assertEquals("You have been kicked from the clan Red.", last(bob));
        assertNull(user(bob, "clan"));
    }

    @Test
    void onlyTheClanOwnerInvitesKicksWithdrawsSetsHomeAndDisbands() {
        Player alice = player("alice");
        Player bob = player("bob");
        player("carol");
        act("alice /clan create Red", "alice /clan invite bob", "bob /clan join Red");
        // bob, a plain member, tries each owner-only subcommand; the reply only has to start with
        // Only the.
        for (String sub : List.of("invite carol", "kick alice", "withdraw 1", "sethome", "disband")) {
            act("bob /clan " + sub);
            assertTrue(last(bob).startsWith("Only the"), sub);
        }
        act("alice /clan leave");
        assertEquals("The owner cannot leave the clan. Use /clan disband.", last(alice));
        act("alice /clan disband");
        assertEquals("The clan Red has been disbanded.", last(bob));
        assertNull(user(bob, "clan"));
    }

    @Test
    void privateMessagesRepliesAndIgnoring() {
        Player alice = player("alice");
        Player bob = player("bob");
        // reply goes to whoever last messaged bob; tell, m and w are used as the same command.
        act("alice /tell bob hi there", "bob /reply hello back");
        // bob's own reply sends him a line after alice's message, so hers is one back.
        assertEquals("[alice -> Me] hi there", last(bob, 1));
        assertEquals("[bob -> Me] hello back", last(alice));
        act("bob /ignore alice", "alice /m bob hey");
        assertEquals("This player is ignoring you.", last(alice));
        act("bob /unignore alice", "alice /w bob hey");
        assertEquals("[alice -> Me] hey", last(bob));
    }

    @Test
    void auctionSellsPagesBuysAndPaysOut() {
        Player alice = player("alice");
        Player bob = player("bob");
        // 46 listings of one diamond; a page holds slots 0 to 44, 45 listings, so the 46th opens
        // page 2 at slot 0.
        for (int i = 0; i < 46; i++) act("alice give DIAMOND", "alice /ah sell 2");
        assertEquals("You have listed an item on the auction for 2.0$", last(alice));
        act("alice inv");
        // Each listed diamond left the inventory, so only its title line is printed.
        assertEquals("[inventory] Crafting", last(alice));
        act("bob /ah");
        assertFalse(got(bob, "45: "));
        assertTrue(got(bob, "53: ARROW x1 \"Next Page\""));
        act("bob click 53", "bob click 0");
        assertTrue(got(bob, "[inventory] Auction House (Page 2)"));
        assertEquals("You have successfully purchased the item!", last(bob));
        // bob paid 2.0 out of 100.
        assertEquals("98.0", user(bob, "balance"));
        act("alice /auction collect");
        // The seller's money waits in the collect menu instead of being paid at once.
        assertEquals("  0: GOLD_NUGGET x1 \"Collect 2.0$\" [Click to collect]", last(alice));
        act("alice click 0", "alice /money");
        assertEquals("Your balance: 102.0$", last(alice));
    }

    @Test
    void auctionRefusesShortFundsAndReturnsExpiredListings() throws Exception {
        Player alice = player("alice");
        Player bob = player("bob");
        // 500 is more than bob's 100.
        act("alice give EMERALD 2", "alice /ah sell 500", "bob /ah", "bob click 0");
        assertEquals("You don't have enough funds.", last(bob));
        // 2304 is 36 × 64, full stacks in every slot of a 36-slot inventory, so the bought diamond
        // has nowhere to go; the buy is refused and nothing is charged.
        act("alice give DIAMOND", "alice /ah sell 5", "bob give STONE 2304", "bob /ah", "bob click 1");
        assertEquals("Your inventory is full.", last(bob));
        assertEquals("100.0", user(bob, "balance"));
        server.stop();
        YamlConfiguration auction = file("auction.yml");
        // The first key is the emerald listing; set to 1, its expiry lies in the past.
        String id = auction.getConfigurationSection("listings").getKeys(false).iterator().next();
        auction.set("listings." + id + ".expires", 1L);
        auction.save(new File(dir, "plugins/ServerSystem/auction.yml"));
        start();
        act("join alice", "alice /login pw", "alice /ah");
        alice = Bukkit.getPlayerExact("alice");
        // On the next open, the expired listing is offered back through the collect button in slot
        // 49.
        assertEquals("  49: GOLD_INGOT x1 \"Collect Items/Money\" [/ah collect]", last(alice));
        act("alice click 49", "alice click 0", "alice inv");
        assertEquals("  0: EMERALD x2", last(alice));
    }

    @Test
    void vaultsKeepItemsAndFollowTheGrantedLimit() {
        Player alice = op("alice");
        Player bob = player("bob");
        // pv and vault work as one command; items put in vault 1 remain after closing.
        act("alice /pv 1", "alice put 0 DIAMOND 3", "alice close", "alice /vault 1");
        assertEquals("  0: DIAMOND x3", last(alice));
        // An op's limit is 50.
        act("alice close", "alice /pv 51");
        assertEquals("You do not have access to vault #51. Your limit is 50.", last(alice));
        act("bob /pv 1");
        // Without a pv amount node the limit is 0.
        assertEquals("You do not have access to vault #1. Your limit is 0.", last(bob));
        // The number ending system.pv.amount.N is the limit, so 3 opens vaults 1 to 3.
        act("alice /setperm bob system.pv.amount.3", "bob /pv 3");
        assertEquals("[inventory] Player Vault #3", last(bob));
        act("bob close", "bob /pv 4");
        assertEquals("You do not have access to vault #4. Your limit is 3.", last(bob));
    }

    @Test
    void playerWarpsFollowTheLimitAndTeleportFromTheList() {
        op("alice");
        Player bob = player("bob");
        // The default limit is 1, so the second warp is refused.
        act("bob move 4 65 6", "bob /pwarp set a", "bob /pwarp set b");
        assertEquals("You have reached your warp limit (1).", last(bob));
        act("alice /setperm bob system.pwarp.limit.3", "bob /pwarp set b");
        assertEquals("Player warp 'b' created!", last(bob));
        act("bob /pwarp delete b", "bob move 0 65 0", "bob /pwarp list");
        // The lore carries the owner, their UUID and the warp name.
        assertEquals("  0: GRASS_BLOCK x1 \"a\" [Owner: bob, " + bob.getUniqueId() + ", a]", last(bob));
        act("bob click 0");
        assertTrue(got(bob, "[teleport] 4.0 65.0 6.0"));
        act("bob /pwarp delete b");
        assertEquals("You don't have a warp with that name.", last(bob));
    }

    @Test
    void shopBuysSellsAndRefusesWhatThePlayerLacks() {
        Player alice = op("alice");
        // Slot 0 of the main shop opens the Building Blocks category.
        act("alice /shop", "alice click 0");
        assertTrue(got(alice, "[inventory] Shop: Building Blocks"));
        // A right click sells one, a plain click buys one, a shift click buys a stack.
        act("alice click 0 right");
        assertEquals("You don't have enough items to sell.", last(alice));
        // Two plain clicks buy a STONE each at 10.0, and the right click sells one back for 2.0:
        // 100 − 20 + 2 = 82.
        act("alice click 0", "alice click 0", "alice click 0 right");
        assertEquals("You sold 1x STONE for 2.0$", last(alice));
        act("alice click 0 shift");
        // A stack of 64 costs 640.0, more than 82.
        assertEquals("You don't have enough funds.", last(alice));
        assertEquals("82.0", user(alice, "balance"));
        // 2240 diamonds fill 35 slots with 64 each, leaving only the slot with the one remaining
        // STONE, which has room for 63; the buy is cut to 63 at 10.0 each, 1082 − 630 = 452.
        act("alice give DIAMOND 2240", "alice /eco give alice 1000", "alice /shop", "alice click 0", "alice click 0 shift");
        assertEquals("You bought 63x STONE for 630.0$", last(alice));
        assertEquals("452.0", user(alice, "balance"));
    }

    @Test
    void punishmentsKickBanAndMute() {
        op("alice");
        Player bob = player("bob");
        act("alice /kick bob spam");
        assertEquals("[kicked] You have been kicked.\nReason: spam", last(bob));
        // bob rejoins and is banned while online; server.join returns the refused Player, so his
        // last line can be read although he never stays online.
        act("join bob", "alice /ban bob grief");
        assertEquals("[kicked] You are banned.\nReason: grief\nExpires: Never", last(server.join("bob")));
        assertNull(Bukkit.getPlayerExact("bob"));
        // mute takes a duration such as 10m.
        act("alice /unban bob", "join bob", "bob /login pw", "alice /mute bob 10m", "bob hi");
        bob = Bukkit.getPlayerExact("bob");
        assertTrue(last(bob).startsWith("You are muted."));
        act("alice /unmute bob", "bob hi");
        // No tick has run since bob rejoined, so his chat line still shows the plain name without
        // the group prefix.
        assertEquals("bob: hi", last(bob));
    }

    @Test
    void aTempbanThatHasRunOutLetsThePlayerIn() throws Exception {
        op("alice");
        player("bob");
        // The rejoin right after a 1s ban is refused.
        act("alice /tempban bob 1s", "join bob");
        assertNull(Bukkit.getPlayerExact("bob"));
        // The ban runs out by clock time, not ticks, so the test sleeps just past one second.
        Thread.sleep(1100);
        act("join bob");
        assertNotNull(Bukkit.getPlayerExact("bob"));
    }

    @Test
    void aPlayerFromBeforeARestartIsBannedWhileOffline() throws Exception {
        op("alice");
        player("bob");
        act("stop");
        start();
        // The new Server's operator set starts empty, so alice is made op again; bob has not
        // joined in this run and is found only through the players known from before.
        act("op alice", "join alice", "alice /login pw", "alice /ban bob left without paying");
        assertEquals("Player bob has been permanently banned. Reason: left without paying", last(Bukkit.getPlayerExact("alice")));
        assertEquals("[kicked] You are banned.\nReason: left without paying\nExpires: Never", last(server.join("bob")));
    }

    @Test
    void treasureChestsSpawnByCommandAndEveryHour() {
        Player alice = op("alice");
        // open prints the chest's slots; 1 to 5 stacks of 1 to 3 valuables are expected.
        act("alice /spawnchest", "alice open 1 66 1");
        int stacks = (int) alice.received().stream().filter(l -> l.matches("  \\d+: (DIAMOND|EMERALD|IRON_INGOT|GOLD_INGOT) x[1-3]")).count();
        assertTrue(stacks >= 1 && stacks <= 5, "stacks " + stacks);
        assertTrue(got(alice, "[!] Treasure Chest at: 1 1"));
        // 12000 ticks are ten minutes at 20 per second: the first 12000 bring the warning, the
        // next 12000 the chest and its position.
        act("tick 12000");
        assertEquals("[!] A treasure chest will appear in 10 minutes!", last(alice));
        act("tick 12000");
        String[] at = last(alice).replace("[!] Treasure Chest at: ", "").split(" ");
        // The timed chest is opened at y 65, one lower than the one spawned by command.
        act("alice open " + at[0] + " 65 " + at[1]);
        // The contents are random, so only the title of the last inventory opened is checked.
        assertEquals("[inventory] Chest", alice.received().stream().filter(l -> l.startsWith("[inventory]")).toList().getLast());
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        Player alice = op("alice");
        YamlConfiguration perms = file("permissions.yml");
        perms.set("groups.admin.prefix", "&4[Boss] ");
        perms.save(new File(dir, "plugins/ServerSystem/permissions.yml"));
        // The tick lets the new prefix reach the display name.
        act("alice /system reload", "tick 20");
        assertEquals("Configuration files reloaded.", alice.received().getLast());
        assertEquals("§4[Boss] alice", alice.getDisplayName());
    }

    @Test
    void chatShowsTheDisplayNameThenTheText() {
        Player alice = player("alice");
        // The tick applies the group prefix; the chat line shows it without the §7 that the
        // display name carries.
        act("tick 20", "alice hello all");
        assertEquals("[Player] alice: hello all", last(alice));
    }

    @Test
    void playtimeBonusEveryThirtyMinutes() {
        Player alice = player("alice");
        // 36000 ticks are 30 minutes at 20 per second; the 50 bonus takes 100 to 150.
        act("tick 36000");
        assertTrue(got(alice, "[Bonus] You received $50 for 30 minutes of playtime!"));
        act("alice /money");
        assertEquals("Your balance: 150.0$", last(alice));
    }

    @Test
    void voidRescueBringsThePlayerToSpawn() {
        Player alice = player("alice");
        // Below the world at y −70, alice is brought back to spawn within a second of ticks.
        act("alice move 50 -70 50", "tick 20");
        assertEquals("0.0 65.0 0.0", alice.getLocation().toString());
    }

    @Test
    void autosaveWritesEveryFiveMinutes() {
        Player alice = player("alice");
        // The ticks so far add up to 5998, and user() ticks once more to 5999, so the autosave due
        // at tick 6000 has not run and the file still shows 100.0.
        act("alice /job", "alice click 2", "tick 1", "alice break STONE", "tick 5997");
        assertEquals("100.0", user(alice, "balance"));
        // This is tick 6000, five minutes (5 × 60 × 20), so the save runs and user() then reads
        // 100.7.
        act("tick 1");
        assertEquals("100.7", user(alice, "balance"));
    }
}
