/*
 * Resolves tag names to collections of Targets for queries. The tags "player", "op" and "spawn"
 * come from online players and world spawns, player-attribute tags and "@name" tags also resolve
 * to player targets, and other names look in the asking player's own tags and then in server-wide
 * tags. Player-based lists are built lazily into tagCache, and join, quit, kick and typed /op or
 * /deop commands drop the entries that could be stale. loadPlayerTargets and loadWorldSpawnTargets
 * rebuild state from the server.
 */
package ch.heap.bukkit.diviningrod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class TagTargets implements Listener {
    private final DiviningRod plugin;

    /**
     * serverTags holds tags for everyone, serverPlayerTags holds per-player tags that are checked
     * first, and each key of serverPlayerAttributes is a tag that resolves to all online player
     * targets.
     */
    public Map<String,Set<Target>> serverTags = new HashMap<String,Set<Target>>();
    public Map<UUID,Map<String,Set<Target>>> serverPlayerTags = new HashMap<UUID,Map<String,Set<Target>>>();
    public Map<String,Map<UUID,Double>> serverPlayerAttributes = new HashMap<String,Map<UUID,Double>>();

    // player targets of the online players, by uuid
    private Map<UUID,Target> playerTargets = new HashMap<UUID,Target>();
    // world spawn targets
    private List<Target> worldSpawnTargets = new ArrayList<Target>();

    // cache for the dynamic tag target lists
    private Map<String,Collection<Target>> tagCache = new HashMap<String,Collection<Target>>();

    static final String spawnTag = "spawn";
    static final String opTag = "op";
    static final String playerTag = "player";
    static final String playerTagPrefix = "@";
    static final int playerTagPrefixLength = playerTagPrefix.length();

    public TagTargets(DiviningRod plugin) {
        this.plugin = plugin;
    }

    /**
     * The first matching rule wins, so "op" always means online operators even if serverTags also
     * has "op", and a player's own tag shadows a server tag of the same name. Null means no rule
     * matched; player must be non-null once the per-player lookup is reached.
     */
    public Collection<Target> targetsForTag(String tag, Player player) {
        if(tag.equals(playerTag)) return getPlayerTargets();
        if(tag.equals(opTag)) return getOpTargets();
        if(tag.equals(spawnTag)) return worldSpawnTargets;

        Map<UUID,Double> playerAttribute = serverPlayerAttributes.get(tag);
        if(playerAttribute != null) return getPlayerTargets();

        if(plugin.enablePlayerNameTags && tag.startsWith(playerTagPrefix)) return getTargetsForPlayerTag(tag);

        Map<String,Set<Target>> playerTags = serverPlayerTags.get(player.getUniqueId());
        if(playerTags != null) {
            Collection<Target> targets = playerTags.get(tag);
            if(targets != null) return targets;
        }

        return serverTags.get(tag);
    }

    public Set<String> availableTags(Player player) {
        // all tags currently available to the player
        Set<String> tags = new HashSet<String>();
        tags.add(playerTag);
        tags.add(opTag);
        tags.add(spawnTag);
        tags.addAll(serverTags.keySet());
        if(player != null) {
            Map<String,Set<Target>> playerTags = serverPlayerTags.get(player.getUniqueId());
            if(playerTags != null) tags.addAll(playerTags.keySet());
        }
        tags.addAll(serverPlayerAttributes.keySet());
        return tags;
    }

    /**
     * Cached under the exact tag string, so two spellings that find the same player get separate
     * entries. Null when the player is offline or has no target.
     */
    public Collection<Target> getTargetsForPlayerTag(String tag) {
        Collection<Target> targets = tagCache.get(tag);
        if(targets != null) return targets;
        String name = tag.substring(playerTagPrefixLength);
        Player player = plugin.getServer().getPlayer(name);
        if(player == null) return null;
        UUID uid = player.getUniqueId();
        Target target = playerTargets.get(uid);
        if(target == null) return null;
        targets = new ArrayList<Target>(1);
        targets.add(target);
        tagCache.put(tag, targets);
        return targets;
    }

    public Collection<Target> getPlayerTargets() {
        Collection<Target> targets = tagCache.get(playerTag);
        if(targets != null) return targets;
        // A live view of playerTargets' values, so the cached collection follows later puts and
        // removes.
        targets = playerTargets.values();
        tagCache.put(playerTag, targets);
        return targets;
    }

    /**
     * A snapshot of online operators; it stays cached until a join, quit, kick or op command
     * removes it.
     */
    public Collection<Target> getOpTargets() {
        Collection<Target> targets = tagCache.get(opTag);
        if(targets != null) return targets;
        targets = new ArrayList<Target>();
        for(Player player : plugin.getServer().getOnlinePlayers()) {
            if(!player.isOp()) continue;
            UUID uid = player.getUniqueId();
            Target target = playerTargets.get(uid);
            if(target == null) continue;
            targets.add(target);
        }
        tagCache.put(opTag, targets);
        return targets;
    }

    public Double getPlayerAttribute(String tag, UUID uid) {
        Map<UUID,Double> playerAttribute = serverPlayerAttributes.get(tag);
        if(playerAttribute == null) return null;
        return playerAttribute.get(uid);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID uid = event.getPlayer().getUniqueId();
        playerTargets.put(uid, new Target(plugin.getServer().getOfflinePlayer(uid)));
        // Both cached lists may now lack the new player, so they are rebuilt on next use.
        tagCache.remove(playerTag);
        tagCache.remove(opTag);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Target target = playerTargets.remove(player.getUniqueId());
        tagCache.remove(playerTag);
        tagCache.remove(opTag);
        // Every @name cache entry that holds the player's target is removed, whatever spelling
        // of the name found it.
        tagCache.values().removeIf(targets -> targets.contains(target));
    }

    @EventHandler
    public void onPlayerKick(PlayerKickEvent event) {
        Player player = event.getPlayer();
        Target target = playerTargets.remove(player.getUniqueId());
        tagCache.remove(playerTag);
        tagCache.remove(opTag);
        tagCache.values().removeIf(targets -> targets.contains(target));
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Only the first word counts, lowercased, so "/OP Steve" matches "/op".
        String cmd = event.getMessage().split(" ", 2)[0].toLowerCase();
        if(cmd.equals("/op") || cmd.equals("/deop")) {
            tagCache.remove(opTag);
        }
        if(cmd.equals("/setworldspawn")) {
            // the command runs after this event, so the new spawn is read one tick later
            new BukkitRunnable() {
                public void run() { loadWorldSpawnTargets(); }
            }.runTaskLater(plugin, 1);
        }
    }

    public void loadPlayerTargets() {
        // one target for each online player
        tagCache.clear();
        playerTargets.clear();
        for(Player player : plugin.getServer().getOnlinePlayers()) {
            UUID uid = player.getUniqueId();
            playerTargets.put(uid, new Target(plugin.getServer().getOfflinePlayer(uid)));
        }
    }

    /**
     * Spawn targets are flattened to Y 0 and marked is2d, so queries measure from the player's
     * position at Y 0. A world whose spawn Y is already 0 is skipped.
     */
    public void loadWorldSpawnTargets() {
        worldSpawnTargets.clear();
        for(World w : plugin.getServer().getWorlds()) {
            Location spawn = w.getSpawnLocation();
            if(spawn.getY() == 0.0d) continue;
            spawn.setY(0.0d);
            Target target = new Target(spawn);
            target.is2d = true;
            worldSpawnTargets.add(target);
        }
    }

}
