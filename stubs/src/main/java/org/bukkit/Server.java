// Stand-in for a Minecraft server, written from what ServerSystem calls; not a real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * One plug-in, one flat world and the players who join, driven by ticks and by one action a line (see act).
 * It is its own scheduler and plug-in manager. Run it with the plug-in jar as the argument to read actions
 * from standard input, in the current folder.
 */
public final class Server {
    public final PrintStream out;
    public final Set<String> ops = new HashSet<>();
    final File folder;
    /** Every player who ever joined, by UUID to name, kept across runs in this file. */
    private final File players;
    final World world = new World("world");
    final Map<String, Player> online = new LinkedHashMap<>();
    final Map<UUID, String> known = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private Map<String, Map<String, Object>> commands;
    private JavaPlugin plugin;
    private long ticks;

    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private static final class Task {
        final Runnable run;
        final long period;
        long next;

        Task(Runnable run, long next, long period) {
            this.run = run;
            this.next = next;
            this.period = period;
        }
    }

    /**
     * A server in the given folder that prints what players receive on out, or nowhere when out is null; it knows
     * the players of earlier runs from players.yml there.
     */
    public Server(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        players = new File(folder, "players.yml");
        Map<String, String> names = players.isFile() ? new Yaml().load(Files.readString(players.toPath())) : null;
        if (names != null) names.forEach((uuid, name) -> known.put(UUID.fromString(uuid), name));
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) if (!line.isBlank()) server.act(line);
        server.stop();
    }

    /** Reads plugin.yml, creates the main class with its data folder plugins/NAME/, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), Logger.getLogger(name));
        plugin.onEnable();
    }

    /** The players leave, then the plug-in is disabled and its tasks are dropped. */
    public void stop() {
        for (String name : List.copyOf(online.keySet())) quit(name);
        fire(new PluginDisableEvent());
        plugin.onDisable();
        tasks.clear();
    }

    /**
     * One console action: join NAME, quit NAME, op NAME, tick N, stop; or NAME followed by /COMMAND ARGS,
     * click SLOT [right] [shift], put SLOT MATERIAL [AMOUNT], close, give MATERIAL [AMOUNT], inv, break MATERIAL,
     * die, move X Y Z, hurt, open X Y Z, or else a chat line.
     */
    public void act(String line) {
        String[] w = line.trim().split(" +");
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "quit" -> quit(w[1]);
            case "op" -> ops.add(w[1]);
            case "tick" -> tick(Long.parseLong(w[1]));
            case "stop" -> stop();
            default -> {
                Player p = online.get(w[0]);
                String rest = line.trim().substring(w[0].length()).trim();
                if (p == null) {
                    if (out != null) out.println(w[0] + " is not online");
                } else if (rest.startsWith("/")) {
                    command(p, rest.substring(1));
                } else {
                    act(p, w, rest);
                }
            }
        }
    }

    private void act(Player p, String[] w, String rest) {
        List<String> words = Arrays.asList(w);
        switch (w.length > 1 ? w[1] : "") {
            case "click" -> fire(new InventoryClickEvent(p, p.getOpenInventory(), Integer.parseInt(w[2]), !words.contains("right"), words.contains("shift")));
            case "put" -> p.getOpenInventory().setItem(Integer.parseInt(w[2]), item(w, 3));
            case "close" -> p.closeInventory();
            case "give" -> p.getInventory().addItem(item(w, 2));
            case "inv" -> p.show(p.getInventory());
            case "break" -> {
                World.Block block = p.getLocation().add(1, 0, 0).getBlock();
                block.setType(item(w, 2).getType());
                if (fire(new BlockBreakEvent(p, block)).isCancelled()) return;
                block.setType(Material.AIR);
                p.receive("[broke] " + w[2]);
            }
            case "die" -> {
                fire(new PlayerDeathEvent(p));
                p.teleport(world.getSpawnLocation());
            }
            case "move" -> p.move(at(w));
            case "hurt" -> {
                if (!fire(new EntityDamageEvent(p)).isCancelled()) p.receive("[hurt]");
            }
            case "open" -> p.openInventory(at(w).getBlock().getState().getInventory());
            default -> {
                AsyncPlayerChatEvent chat = fire(new AsyncPlayerChatEvent(p, rest));
                if (!chat.isCancelled()) Bukkit.broadcastMessage(String.format(chat.getFormat(), p.getDisplayName(), chat.getMessage()));
            }
        }
    }

    private static ItemStack item(String[] w, int i) {
        return new ItemStack(Material.valueOf(w[i].toUpperCase(Locale.ROOT)), w.length > i + 1 ? Integer.parseInt(w[i + 1]) : 1);
    }

    private Location at(String[] w) {
        return new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
    }

    /**
     * A player with a UUID from the name joins at the spawn and is written to players.yml; a join message is broadcast
     * unless the plug-in clears it.
     */
    public Player join(String name) {
        Player p = new Player(this, name, world.getSpawnLocation());
        online.put(name, p);
        PlayerJoinEvent event = fire(new PlayerJoinEvent(p));
        known.put(p.getUniqueId(), name);
        Map<String, String> names = new TreeMap<>();
        known.forEach((uuid, n) -> names.put(uuid.toString(), n));
        try {
            Files.writeString(players.toPath(), new Yaml().dump(names));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (event.getJoinMessage() != null && online.containsKey(name)) Bukkit.broadcastMessage(event.getJoinMessage());
        return p;
    }

    /** The player leaves, closing what they had open. */
    public void quit(String name) {
        // Unlike Bukkit, no PlayerQuitEvent is fired here.
        Player p = online.remove(name);
        if (p != null) p.closeInventory();
    }

    /** A typed command, by its plugin.yml name or alias; when the plug-in returns false the player gets the usage line. */
    public boolean command(Player p, String line) {
        String[] words = line.trim().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Map<String, Object>> entry : commands.entrySet()) {
            Map<String, Object> info = entry.getValue() == null ? Map.of() : entry.getValue();
            if (!entry.getKey().equals(label) && !((List<?>) info.getOrDefault("aliases", List.of())).contains(label)) continue;
            // The plugin.yml permission is not checked here, unlike Bukkit.
            if (!plugin.onCommand(p, new Command(entry.getKey()), label, Arrays.copyOfRange(words, 1, words.length)))
                p.sendMessage(String.valueOf(info.get("usage")).replace("<command>", label));
            return true;
        }
        p.sendMessage("Unknown command.");
        return false;
    }

    public Server getPluginManager() {
        return this;
    }

    /** Keeps the listener's @EventHandler methods, in priority order. */
    public void registerEvents(Listener listener, JavaPlugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) handlers.add(new Handler(listener, method, annotation));
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    /** Calls each handler for the event, skipping ignoreCancelled ones once it is cancelled. */
    public <E extends Event> E fire(E event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.annotation().ignoreCancelled() && event.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                // A handler's exception stops the event here, while Bukkit logs it and goes on.
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    public void runTaskTimer(JavaPlugin owner, Runnable task, long delay, long period) {
        // A delay of 0 never runs here, since tick counts past it first; Bukkit runs it next tick.
        // A period of 0 runs once here, while Bukkit repeats it every tick.
        tasks.add(new Task(task, ticks + delay, period));
    }

    public void runTaskLater(JavaPlugin owner, Runnable task, long delay) {
        runTaskTimer(owner, task, delay, 0);
    }

    /** Runs at the next tick. */
    public void runTask(JavaPlugin owner, Runnable task) {
        runTaskLater(owner, task, 1);
    }

    /** Runs n ticks, 20 a second, each running the tasks that are due. */
    public void tick(long n) {
        for (long i = 0; i < n; i++) {
            ticks++;
            for (Task task : List.copyOf(tasks)) {
                if (task.next != ticks) continue;
                if (task.period > 0) task.next += task.period;
                else tasks.remove(task);
                task.run.run();
            }
        }
    }
}
