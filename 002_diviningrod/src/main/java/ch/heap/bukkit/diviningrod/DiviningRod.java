/*
 * Bukkit plugin entry point that wires the divining-rod components together, loads settings from
 * the config file and keeps per-player state in a JSON file in the data folder. onLoad builds the
 * components and applies the config. onEnable restores the saved state, registers the listeners
 * and the "dr" command, starts the sign check timer and finally connects the remote side.
 * onDisable stops the timer and writes the state back. The lock and ignore maps are shared,
 * per-player tag data that other components reach through the get-or-create accessors at the
 * bottom.
 */
package ch.heap.bukkit.diviningrod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DiviningRod extends JavaPlugin {
    
    final public Material compassMaterial = Material.STICK;
    final public String compassName = "DiviningRod";
    
    /**
     * Per player, per tag: the targets that player has chosen to ignore. Inner maps and sets are
     * created on first access through getIgnoredTargets.
     */
    public Map<UUID, Map<String, Set<Target>>> targetIgnore = new HashMap<UUID, Map<String, Set<Target>>>();
    /// map: player -> (tag -> lock)
    public Map<UUID, Map<String, Target>> targetLock = new HashMap<UUID, Map<String, Target>>();
    
    public UI ui = null;
    public Tags tags = null;
    public Remote remote = null;
    public TagTargets tagTargets = null;
    public SignTagTargets signTagTargets = null;
    
    /**
     * These three player sets are persisted through getState and setState, so they survive a
     * restart.
     */
    public Set<UUID> hiddenPlayers = new HashSet<UUID>();
    public Set<UUID> advancedPlayers = new HashSet<UUID>();
    public Set<UUID> use3dPlayers = new HashSet<UUID>();

    /**
     * Overwritten from the config by loadConfig; the defaults here match the defaults used there.
     */
    public boolean enableSignTags = true;
    public boolean enablePlayerNameTags = true;
    public boolean giveSticks = true;
    /**
     * bukkitMode and statsEnabled are derived from the version string in versionCheck, not from
     * the config.
     */
    public boolean bukkitMode = false;
    public boolean statsEnabled = true;

    @Override
    public void onLoad() {
        // Runs first, so that bukkitMode and statsEnabled are known before any component is built.
        this.versionCheck();
        
        // Target.plugin is set before the components are constructed, in case they create targets.
        Target.plugin = this;
        this.ui = new UI(this);
        this.tags = new Tags(this);
        this.remote = new Remote(this);
        this.signTagTargets = new SignTagTargets(this);
        this.tagTargets = new TagTargets(this);
        
        // Writes the bundled default config if none exists, then copies any keys missing from the
        // user's file and saves it, so new settings show up on disk.
        this.saveDefaultConfig();
        this.getConfig().options().copyDefaults(true);
        this.saveConfig();
        
        FileConfiguration config = this.getConfig();
        this.loadConfig(config);
    }
    
    @Override
    public void onEnable() {
        Target.server = this.getServer();

        // State is restored before the player and spawn targets load and before the remote
        // connects, so connect already sees the restored tagUsage keys.
        this.loadState();
        this.tagTargets.loadPlayerTargets();
        this.tagTargets.loadWorldSpawnTargets();
        
        PluginManager pluginMgr = this.getServer().getPluginManager();
        pluginMgr.registerEvents(this.ui, this);
        pluginMgr.registerEvents(this.signTagTargets, this);
        pluginMgr.registerEvents(this.tagTargets, this);
        this.getCommand("dr").setExecutor(this.ui);
        
        // The sign check first runs after 100 ticks and then every 42 ticks.
        signTagTargets.targetCheckTick.runTaskTimer(this, 100, 42);

        // Last step, so the remote lookup happens after listeners and state are in place.
        this.remote.connect();
    }

    @Override
    public void onDisable() {
        // The timer is stopped before saving, so the sign tags do not change while they are
        // written.
        signTagTargets.targetCheckTick.cancel();
        this.saveState();
        this.signTagTargets = null;
    }
    
    public void versionCheck() {
        // The part after the first dash selects the mode. For "1.2-bkt", bukkitMode is true and
        // stats stay on. For "1.2-dev", stats are off. For a plain "1.2", bukkitMode is false and
        // stats are on.
        String[] v = this.getDescription().getVersion().split("-");
        this.bukkitMode = (v.length >= 2) ? v[1].equals("bkt") : false;
        this.statsEnabled = (v.length < 2) || !v[1].equals("dev");
    }

    public String epilogURL() {
        return this.bukkitMode ?
                "http://dev.bukkit.org/bukkit-plugins/epilog/" :
                "http://epilog-docs.example/?p=epilog-manual";
    }

    public void onLogStart() {
        this.remote.onLogStart();
    }

    public void onLogSendRequestPrepare(JSONObject info) {
        this.remote.onLogSendRequestPrepare(info);
    }
    
    /**
     * Each list accepts either a YAML list or one space-separated string. Splitting "a  b" yields
     * an empty piece, which the loop skips.
     */
    public void loadConfig (FileConfiguration config) {
        this.tags.whitelist.clear();
        
        if (!config.isList("tag-whitelist")) {
            for (String tag: config.getString("tag-whitelist", "").split(" ")) {
                if (tag.length() == 0) continue;
                this.tags.whitelist.add(tag);
            }
        }
        else {
            this.tags.whitelist.addAll(config.getStringList("tag-whitelist"));
        }

        this.tags.blacklist.clear();

        if (!config.isList("tag-blacklist")) {
            for (String tag: config.getString("tag-blacklist", "").split(" ")) {
                if (tag.length() == 0) continue;
                this.tags.blacklist.add(tag);
            }
        }
        else {
            this.tags.blacklist.addAll(config.getStringList("tag-blacklist"));
        }
        
        this.enableSignTags = config.getBoolean("sign-tags", true);
        this.enablePlayerNameTags = config.getBoolean("player-name-tags", true);
        this.giveSticks = config.getBoolean("give-sticks", true);
        
        // Without an aliases section the method returns early, and userAliases keeps its previous
        // contents. Only a present section replaces them.
        ConfigurationSection aliases = config.getConfigurationSection("aliases");
        if (aliases == null) return;
        tags.userAliases.clear();
        for (String alias: aliases.getKeys(false)) {
            String tag = aliases.getString(alias);
            tags.userAliases.put(alias, tag);
        }
    }
    
    /**
     * Builds the JSON written by saveState and also read by Remote.onLogStart. Hidden players are
     * stored as UUID strings.
     */
    public JSONObject getState() {
        JSONObject state = new JSONObject();
        
        JSONArray hiddenPlayers = new JSONArray();
        for (UUID uuid: this.hiddenPlayers)
            hiddenPlayers.put(uuid.toString());
        state.put("hiddenPlayers", hiddenPlayers);
        
        state.put("advancedPlayers", (Object) this.advancedPlayers);
        state.put("use3dPlayers", (Object) this.use3dPlayers);
        
        state.put("signTags", this.signTagTargets.getSignTags());
        
        state.put("tagUsage", (Object) this.remote.tagUsage);
        
        return state;
    }
    
    /**
     * Each block tolerates a missing key by treating it as empty. A malformed UUID throws, which
     * loadState handles. Because the sign tags are applied first, a later failure leaves a partly
     * restored state.
     */
    private void setState(JSONObject state) {
        {
            JSONArray signTags = state.optJSONArray("signTags");
            // Falls back to the older "staticTags" key when "signTags" is absent.
            if (signTags == null) signTags = state.optJSONArray("staticTags");
            if (signTags == null) signTags = new JSONArray();
            signTagTargets.setSignTags(signTags);
        }
        
        {
            JSONArray hiddenPlayers = state.optJSONArray("hiddenPlayers");
            if (hiddenPlayers == null) hiddenPlayers = new JSONArray();
            this.hiddenPlayers.clear();
            for (int i = 0; i < hiddenPlayers.length(); i++) {
                String player = hiddenPlayers.getString(i);
                this.hiddenPlayers.add(UUID.fromString(player));
            }
        }

        {
            JSONArray advancedPlayers = state.optJSONArray("advancedPlayers");
            if (advancedPlayers == null) advancedPlayers = new JSONArray();
            this.advancedPlayers.clear();
            for (int i = 0; i < advancedPlayers.length(); i++) {
                String player = advancedPlayers.getString(i);
                this.advancedPlayers.add(UUID.fromString(player));
            }
        }
        
        {
            JSONArray use3dPlayers = state.optJSONArray("use3dPlayers");
            if (use3dPlayers == null) use3dPlayers = new JSONArray();
            this.use3dPlayers.clear();
            for (int i = 0; i < use3dPlayers.length(); i++) {
                String player = use3dPlayers.getString(i);
                this.use3dPlayers.add(UUID.fromString(player));
            }
        }
        
        {
            JSONObject tagUsage = state.optJSONObject("tagUsage");
            if (tagUsage == null) tagUsage = new JSONObject();
            // Replaces the usage counters. Remote.connect later creates one plotter per key found
            // here.
            this.remote.tagUsage.clear();
            for (String key: tagUsage.keySet()) {
                long value = tagUsage.getLong(key);
                this.remote.tagUsage.put(key, value);
            }
        }
    }
    
    /**
     * A missing file simply means no state yet. Any other read or parse failure prints the error
     * and renames the file with a ".bad" suffix.
     */
    private void loadState() {
        try (InputStream is = new FileInputStream(this.getStatePath())) {
            JSONObject state = new JSONObject(new JSONTokener(is));
            this.setState(state);
        }
        catch (FileNotFoundException e) {
            // no state
        }
        catch (Exception e) {
            e.printStackTrace();
            // kept aside, so that the next save does not overwrite what could not be read
            new File(this.getStatePath()).renameTo(new File(this.getStatePath() + ".bad"));
        }
    }
    
    /**
     * Errors are only printed. The file is rewritten as a whole from getState.
     */
    public void saveState() {
        try {
            PrintWriter writer = new PrintWriter(this.getStatePath(), "UTF-8");
            this.getState().write(writer);
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String statePath = null;
    /**
     * Resolved once and cached. The data folder is created on first use so that the writer can
     * open the file.
     */
    private String getStatePath() {
        if (this.statePath == null) {
            File dataFolder = this.getDataFolder();
            dataFolder.mkdirs();
            this.statePath = dataFolder.getAbsolutePath() + File.separator + "state.json";
        }
        return this.statePath;
    }
    
    /**
     * Even a read creates an empty lock map for the player if none exists.
     */
    public Target getLockedTarget(UUID uid, String tag) {
        Map<String, Target> locks = gocMap(this.targetLock, uid);
        return locks.get(tag);
    }
    
    /**
     * Passing null removes the lock for that tag instead of storing null.
     */
    public void setLockedTarget(UUID uid, String tag, Target target) {
        Map<String, Target> locks = gocMap(this.targetLock, uid);
        if (target == null) locks.remove(tag);
        else locks.put(tag, target);
    }
    
    public Set<Target> getIgnoredTargets(UUID uid, String tag) {
        return gocSet(gocMap(this.targetIgnore, uid), tag);
    }
    
    /**
     * Get-or-create: returns the inner map for the key and inserts a new empty HashMap first when
     * it is absent.
     */
    private static <K, k, v> Map<k, v> gocMap(final Map<K, Map<k, v>> map, final K key) {
        Map<k, v> value = map.get(key);
        if (value == null) {
            value = new HashMap<k, v>();
            map.put(key, value);
        }
        return value;
    } 
    
    /**
     * Same get-or-create pattern as gocMap, for an inner HashSet.
     */
    private static <K, v> Set<v> gocSet(final Map<K, Set<v>> map, final K key) {
        Set<v> value = map.get(key);
        if (value == null) {
            value = new HashSet<v>();
            map.put(key, value);
        }
        return value;
    } 
    
}
