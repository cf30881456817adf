// Stand-in for the Epilog plug-in and its logging server. It logs what players do and what
// connected plug-ins post, hands each log event to its observers, and every 100 ticks "sends" the
// queued events by appending one JSON line to plugins/Epilog/sent.log. The logging server's answer
// is read from plugins/Epilog/reply.json, when someone puts it there, and handed to the observers.
package epilog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.JSONArray;
import org.json.JSONObject;

public class Epilog extends JavaPlugin implements Listener {
    private record Observer(Object observer, Method handler, Collection<String> eventNames) {}

    private record Provider(Object provider, Method method) {}

    private final List<Observer> observers = new ArrayList<>();
    private final List<Provider> itemTypeStringProviders = new ArrayList<>();
    private final List<Plugin> connectors = new ArrayList<>();
    private final JSONArray queue = new JSONArray();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        new BukkitRunnable() {
            @Override
            public void run() {
                send();
                receive();
            }
        }.runTaskTimer(this, 100, 100);
    }

    /** From now on the observer's handler gets every log event named in eventNames, or all when null. */
    public Class<?> addEventObserver(Object observer, Method handler, Collection<String> eventNames) {
        observers.add(new Observer(observer, handler, eventNames));
        return LogEvent.class;
    }

    /** Logging runs while Epilog is enabled, so the connector's onLogStart is called at once. */
    public Class<?> connect(Plugin plugin) throws ReflectiveOperationException {
        connectors.add(plugin);
        plugin.getClass().getMethod("onLogStart").invoke(plugin);
        return LogEvent.class;
    }

    /** Events with log false are sent as well: a connector posts them for the server to see the held item. */
    public void postEvent(String eventName, Player player, Map<String, Object> data, boolean log) {
        log(new LogEvent(eventName, null, player, data));
    }

    public void addItemTypeStringProvider(Object provider, Method method) {
        itemTypeStringProviders.add(new Provider(provider, method));
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        log(new LogEvent("PlayerMoveEvent", event, event.getPlayer(), null));
    }

    @EventHandler
    public void onPlayerToggleSprint(PlayerToggleSprintEvent event) {
        log(new LogEvent("PlayerToggleSprintEvent", event, event.getPlayer(), toggle(event.isSprinting())));
    }

    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        log(new LogEvent("PlayerToggleSneakEvent", event, event.getPlayer(), toggle(event.isSneaking())));
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        log(new LogEvent("BlockBreakEvent", event, event.getPlayer(), null));
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        log(new LogEvent("BlockPlaceEvent", event, event.getPlayer(), null));
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        log(new LogEvent("PlayerInteractEvent", event, event.getPlayer(), null));
    }

    private static Map<String, Object> toggle(boolean on) {
        Map<String, Object> data = new HashMap<>();
        data.put("var", on ? 1 : 0);
        return data;
    }

    private void log(LogEvent event) {
        observe(event);
        JSONObject entry = new JSONObject();
        entry.put("eventName", event.eventName);
        entry.put("time", event.time);
        entry.put("data", event.data == null ? null : new JSONObject(event.data));
        if (event.player != null) {
            entry.put("player", event.player.getName());
            entry.put("item", itemTypeString(event.player.getItemInHand()));
        }
        queue.put(entry);
    }

    private void observe(LogEvent event) {
        for (Observer observer : new ArrayList<>(observers)) {
            if (observer.eventNames() != null && !observer.eventNames().contains(event.eventName)) continue;
            try {
                observer.handler().invoke(observer.observer(), event);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }

    private String itemTypeString(ItemStack item) {
        for (Provider provider : itemTypeStringProviders) {
            try {
                Object name = provider.method().invoke(provider.provider(), item);
                if (name != null) return name.toString();
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        return item.getType().name();
    }

    /** The send request: info from every connector, and the queued events. */
    private void send() {
        if (queue.isEmpty()) return;
        JSONObject info = new JSONObject();
        for (Plugin connector : connectors) {
            try {
                connector.getClass().getMethod("onLogSendRequestPrepare", JSONObject.class).invoke(connector, info);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        JSONObject request = new JSONObject();
        request.put("info", info);
        request.put("events", queue);
        try {
            getDataFolder().mkdirs();
            Files.writeString(new File(getDataFolder(), "sent.log").toPath(), request + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            queue.clear();
        } catch (IOException e) {
            getLogger().warning("could not send: " + e);
        }
    }

    /** The server's answer: a JSON array of {"eventName", "data"}, handed to the observers. */
    private void receive() {
        File reply = new File(getDataFolder(), "reply.json");
        if (!reply.exists()) return;
        JSONArray answers;
        try {
            answers = new JSONArray(Files.readString(reply.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            getLogger().warning("could not read " + reply + ": " + e);
            return;
        } finally {
            reply.delete();
        }
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            JSONObject data = answer.optJSONObject("data", new JSONObject());
            Map<String, Object> values = new HashMap<>();
            for (String key : data.keySet()) values.put(key, data.get(key));
            observe(new LogEvent(answer.getString("eventName"), null, null, values));
        }
    }
}
