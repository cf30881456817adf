// Stand-in for a Bukkit server: one world, the players of the console, the plug-ins it loads, its
// ticks and the events it fires. It is no Minecraft server: what players do comes from console
// lines (see README.md), and what the plug-ins tell players is printed as "[NAME] message".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Server {
    private static class Task {
        final Plugin plugin;
        final BukkitRunnable runnable;
        final long period;
        long next;

        Task(Plugin plugin, BukkitRunnable runnable, long period, long next) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.next = next;
        }
    }

    private final File pluginsFolder;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    // every player seen, online or not: one object per uuid
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long ticks;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** java -jar bukkit-server.jar PLUGIN.jar...: runs the server on the console until stop or end of input. */
    public static void main(String[] args) throws InterruptedException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server server = new Server(new File("plugins"));
        List<File> jars = new ArrayList<>();
        for (String arg : args) jars.add(new File(arg));
        server.start(jars);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException e) {
                System.out.println("console closed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            server.tick();
            String line = lines.poll();
            if (line != null && line.trim().equals("stop")) break;
            if (line != null) server.dispatch(line);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        server.stop();
        System.exit(0);
    }

    /** Loads each plug-in in the order given, then calls every onLoad, then every onEnable. */
    public void start(List<File> jars) {
        System.out.println("world " + world.getName() + " " + world.getUID());
        // Plug-ins load in the order of the arguments. Bukkit instead orders them by the
        // dependencies declared in plugin.yml.
        for (File jar : jars) {
            try {
                load(jar);
            } catch (Exception e) {
                System.out.println("could not load " + jar + ": " + e);
            }
        }
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onLoad();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            System.out.println("enabling " + plugin);
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (Exception e) {
                e.printStackTrace();
                plugin.setEnabled(false);
            }
        }
    }

    /** A plug-in jar, or a folder of classes, in its own class loader. */
    private void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("no plugin.yml");
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader);
        pluginManager.addPlugin(plugin);
    }

    /** Calls onDisable in reverse order. */
    public void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (JavaPlugin plugin : plugins) {
            if (!plugin.isEnabled()) continue;
            System.out.println("disabling " + plugin);
            try {
                plugin.onDisable();
            } catch (Exception e) {
                e.printStackTrace();
            }
            plugin.setEnabled(false);
        }
        tasks.clear();
    }

    /** One tick: the world's time moves on and the tasks that are due run. */
    public void tick() {
        ticks++;
        world.fullTime++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.runnable.isCancelled() || !task.plugin.isEnabled()) {
                tasks.remove(task);
                continue;
            }
            if (task.next > ticks) continue;
            try {
                task.runnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (task.period > 0) task.next += task.period;
            else tasks.remove(task);
        }
    }

    /** Runs the task after delay ticks, then every period ticks when period is over 0. */
    public void schedule(Plugin plugin, BukkitRunnable runnable, long delay, long period) {
        tasks.add(new Task(plugin, runnable, period, ticks + Math.max(1, delay)));
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public List<World> getWorlds() { return List.of(world); }

    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    public List<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.isOnline()) online.add(player);
        }
        return online;
    }

    public Player getPlayer(UUID uid) {
        Player player = players.get(uid);
        return player != null && player.isOnline() ? player : null;
    }

    /** As Bukkit: the exact name, else the online name that starts with it, ignoring case, shortest first. */
    public Player getPlayer(String name) {
        Player found = getPlayer(uuidFor(name));
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (found == null || player.getName().length() < found.getName().length())) found = player;
        }
        return found;
    }

    /** The same object as the Player of that uuid, online or not. */
    public OfflinePlayer getOfflinePlayer(UUID uid) {
        return players.computeIfAbsent(uid, id -> new Player(null, id));
    }

    /** As in offline mode: the uuid comes from the name. */
    private static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The server never reads back whether an event was cancelled or changed. The block still
     * breaks, the item still drops and the command still runs, whereas Bukkit skips or undoes
     * those steps for a cancelled event.
     */
    private void fire(Event event) {
        pluginManager.callEvent(event);
    }

    /** One console line; see README.md for the lines. */
    public void dispatch(String line) {
        String[] w = line.trim().split(" +");
        try {
            if (w.length >= 2 && w[1].startsWith("/")) {
                command(online(w[0]), line.substring(line.indexOf('/')).trim());
                return;
            }
            switch (w[0]) {
                case "join" -> join(w[1]);
                case "quit", "kick" -> {
                    Player player = online(w[1]);
                    fire(w[0].equals("quit") ? new PlayerQuitEvent(player) : new PlayerKickEvent(player));
                    setOnline(player, false);
                }
                case "move" -> {
                    Player player = online(w[1]);
                    Location from = player.getLocation();
                    Location to = new Location(world, d(w[2]), d(w[3]), d(w[4]));
                    // The player already stands at the destination when PlayerMoveEvent fires, and
                    // a cancelled or changed destination has no effect. In Bukkit the player's
                    // location during the event is still the old one.
                    player.teleport(to);
                    fire(new PlayerMoveEvent(player, from, to.clone()));
                }
                case "sprint" -> fire(new PlayerToggleSprintEvent(online(w[1]), w[2].equals("on")));
                case "sneak" -> {
                    Player player = online(w[1]);
                    fire(new PlayerToggleSneakEvent(player, w[2].equals("on")));
                    player.setSneaking(w[2].equals("on"));
                }
                case "give" -> online(w[1]).setItemInHand(new ItemStack(Material.valueOf(w[2].toUpperCase())));
                case "hold" -> {
                    Player player = online(w[1]);
                    int slot = Integer.parseInt(w[2]);
                    fire(new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot));
                    player.getInventory().setHeldItemSlot(slot);
                }
                case "drop" -> {
                    Player player = online(w[1]);
                    fire(new PlayerDropItemEvent(player, new Item(player.getItemInHand())));
                    player.setItemInHand(null);
                }
                case "inventory" -> fire(new InventoryClickEvent(online(w[1]).getInventory().getItem(Integer.parseInt(w[2]))));
                case "click" -> {
                    Player player = online(w[1]);
                    boolean left = w[2].equals("left");
                    Block block = w.length >= 6 ? block(w, 3) : null;
                    Action action = block == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                            : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
                    ItemStack item = player.getItemInHand();
                    fire(new PlayerInteractEvent(player, action, item.getType() == Material.AIR ? null : item, block));
                }
                case "place" -> {
                    Block block = block(w, 2);
                    block.setType(Material.valueOf(w[5].toUpperCase()));
                    fire(new BlockPlaceEvent(block, online(w[1])));
                }
                case "break" -> breakBlock(online(w[1]), block(w, 2));
                case "sign" -> {
                    Player player = online(w[1]);
                    Block sign = block(w, 2);
                    BlockFace face = BlockFace.valueOf(w[5].toUpperCase());
                    sign.setType(face == BlockFace.DOWN ? Material.SIGN_POST : Material.WALL_SIGN, face);
                    fire(new SignChangeEvent(sign, player));
                    String[] text = line.trim().split(" +", 7);
                    String[] signLines = text.length == 7 ? text[6].split("\\|") : new String[0];
                    for (int i = 0; i < Math.min(4, signLines.length); i++) ((Sign) sign.getState()).setLine(i, signLines[i]);
                }
                case "die" -> {
                    Player player = online(w[1]);
                    fire(new PlayerDeathEvent(player.getInventory().getContents()));
                    player.getInventory().clear();
                    player.setHealth(0);
                }
                case "respawn" -> {
                    Player player = online(w[1]);
                    // No PlayerRespawnEvent fires here, unlike Bukkit, and the player always comes
                    // back at the world spawn.
                    player.setHealth(20);
                    player.teleport(world.getSpawnLocation());
                }
                case "list" -> {
                    for (Player player : getOnlinePlayers()) {
                        System.out.println(player.getName() + " | " + player.getPlayerListName() + " | "
                                + player.getLocation() + " | " + player.getItemInHand());
                    }
                }
                default -> System.out.println("unknown console line: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("could not run '" + line + "': " + e);
        }
    }

    private void join(String name) {
        OfflinePlayer known = getOfflinePlayer(uuidFor(name));
        if (known.isOnline()) return;
        known.name = name;
        Player player = (Player) known;
        player.setPlayerListName(name);
        // Each join puts the player at the world spawn, unlike Bukkit, which puts a returning
        // player where they left.
        player.teleport(world.getSpawnLocation());
        setOnline(player, true);
        fire(new PlayerJoinEvent(player));
    }

    private static void setOnline(OfflinePlayer player, boolean online) {
        player.online = online;
    }

    /** The block turns to air after the event, and the signs attached to it drop with it. */
    private void breakBlock(Player player, Block block) {
        fire(new BlockBreakEvent(block, player));
        block.setType(Material.AIR);
        for (BlockFace face : BlockFace.values()) {
            Block next = block.getRelative(face);
            if (next.getState() instanceof Sign sign
                    && ((org.bukkit.material.Sign) sign.getData()).getAttachedFace() == face.getOppositeFace()) {
                next.setType(Material.AIR);
            }
        }
    }

    /** PlayerCommandPreprocessEvent, then a built-in command or a plug-in's. */
    private void command(Player player, String message) {
        fire(new PlayerCommandPreprocessEvent(player, message));
        String[] words = message.substring(1).split(" +");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (label) {
            case "op", "deop" -> {
                ((Player) getOfflinePlayer(uuidFor(args[0]))).setOp(label.equals("op"));
                player.sendMessage((label.equals("op") ? "Opped " : "De-opped ") + args[0]);
            }
            case "setworldspawn" -> {
                Location l = player.getLocation();
                world.setSpawnLocation((int) Math.floor(l.getX()), (int) Math.floor(l.getY()), (int) Math.floor(l.getZ()));
                player.sendMessage("Set the world spawn point to " + world.getSpawnLocation());
            }
            default -> {
                for (JavaPlugin plugin : pluginManager.getPlugins()) {
                    PluginCommand command = plugin.getCommand(label);
                    if (command == null || !plugin.isEnabled()) continue;
                    command.execute(player, label, args);
                    return;
                }
                player.sendMessage("Unknown command. Type \"/help\" for help.");
            }
        }
    }

    private Player online(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Block block(String[] w, int i) {
        return world.getBlockAt(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
