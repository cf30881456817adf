/*
 * Connects the plugin to an optional external plugin registered as "Epilog" and gathers tag-usage
 * statistics. connect resets the token, looks up that plugin by reflection and registers callbacks
 * for the "dr_tagTargets" event and for naming tagged items. When stats are enabled, it also
 * builds a metrics graph with one plotter per usage key already loaded. Incoming events pass
 * through tagTargetsHandler into setTagsFromServer, which fills the server-side maps of TagTargets
 * and the server aliases of Tags. addTagUsage accumulates ticks per tag in tagUsage, and the
 * metrics plotters read and reset those counters. tagUsageLock guards every access from both
 * paths.
 */
package ch.heap.bukkit.diviningrod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class Remote {

    private final DiviningRod plugin;
    
    /// /////////////////////////////////////////////////////////////////////// /// 
    /// ----- Epilog                                                       ----- ///
    
    private String loggingServerToken = null;
    
    /// /////////////////////////////////////////////////////////////////////// /// 
    /// ----- Stats collection                                             ----- ///

    private Metrics.Graph tagUsageGraph = null;
    /**
     * Usage key to accumulated ticks. It is persisted through the plugin state and guarded by
     * tagUsageLock in both addTagUsage and the plotters.
     */
    public Map<String, Long> tagUsage = new HashMap<String, Long>();
    private final Object tagUsageLock = new Object();
    /**
     * Cached set of the keys that addTagUsage counts. Set to null whenever server tags arrive, so
     * it is rebuilt from the current tags.
     */
    private Set<String> tagUsageKeys = null;
    
    /**
     * Every player tag is counted under this single key, and every sign tag under signKey, so
     * individual names never become separate counters.
     */
    private static final String playerKey = "@player";
    private static final String signKey = "#sign";

    
    /// /////////////////////////////////////////////////////////////////////// /// 
    /// ----- API                                                          ----- ///

    public Remote(final DiviningRod plugin) {
        this.plugin = plugin;
    }
    
    public void connect() {
        this.resetEpilogToken();
        this.getEpilog();
        
        // The plotter loop runs even when Metrics cannot be created. In that case
        // addTagUsagePlotter returns at once because the graph is null.
        if (this.plugin.statsEnabled) {
            try {
                Metrics m = new Metrics(this.plugin);
                this.tagUsageGraph = m.createGraph("Tag Usage [seconds]");
                m.start();
            }
            catch (Exception e) {
                // no metrics support
            }
            
            for (String key: this.tagUsage.keySet())
                this.addTagUsagePlotter(key);
        }
    }
    
    /**
     * Only reports a lookup that has already succeeded; it does not attempt one.
     */
    public boolean hasEpilog() {
        if (epilog != null) return true;
        
        return false;
    }


    /// /////////////////////////////////////////////////////////////////////// /// 
    /// ----- Epilog                                                       ----- ///
    
    private void resetEpilogToken() {
        // A placeholder token built from the plugin version. It stays in use until an incoming
        // event supplies a real "dr_token".
        this.loggingServerToken = "na " + plugin.getDescription().getVersion();
    }

        
    private boolean epilogFail = false;
    private Plugin epilog = null;
    private Method postEvent = null;
    private Field data;

    /**
     * The result is cached either way. Once found, the plugin is returned directly. After a failed
     * lookup or a reflection error, epilogFail stops all later attempts, so a failure is final
     * until the class is reloaded.
     */
    private Plugin getEpilog() {
        if (epilog != null) return epilog;
        if (epilogFail) return null;
        if (!plugin.isEnabled())
            plugin.getLogger().warning("trying to connect with Epilog while not enabled");
        epilog = plugin.getServer().getPluginManager().getPlugin("Epilog");
        if (epilog == null) {
            epilogFail = true;
            return null;
        }
        try {
            this.postEvent = epilog.getClass().
                    getMethod("postEvent", String.class, Player.class, Map.class, boolean.class);
            
            Method connect = epilog.getClass().getMethod("connect", Plugin.class);
            // The connect call hands back the class of the event objects, whose "data" field
            // tagTargetsHandler reads later.
            Class logEventClass = (Class) connect.invoke(epilog, plugin);
            
            this.epilogConnect(logEventClass);
        }
        catch (Exception e) {
            plugin.getLogger().warning("unable to understand Epilog - are all plugins up to date?");
            epilogFail = true;
            epilog = null;
        }
        
        return epilog;
    }
    
    /**
     * Does nothing silently when the external plugin is unavailable. Invocation errors are
     * printed, not thrown.
     */
    public void postEvent(String eventName, Player player, Map<String, Object> data, boolean log) {
        Plugin epilog = this.getEpilog();
        if (epilog == null) return;
        
        try {
            this.postEvent.invoke(epilog, eventName, player, data, log);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Registers this object twice by reflection. tagTargetsHandler observes "dr_tagTargets"
     * events, and stringForItem supplies item names. Both must stay public, because they are
     * looked up with getMethod.
     */
    private void epilogConnect (Class logEventClass) throws Exception {
        
        Method meth = epilog.getClass().getMethod("addEventObserver", 
                Object.class, Method.class, Collection.class);
        
        Method handler = this.getClass().getMethod("tagTargetsHandler", Object.class);
        meth.invoke(epilog, this, handler, Arrays.asList(new String[]{"dr_tagTargets"}));
        
        this.data = logEventClass.getDeclaredField("data");

        meth = epilog.getClass().getMethod("addItemTypeStringProvider", Object.class, Method.class);
        handler = this.getClass().getMethod("stringForItem", ItemStack.class);
        meth.invoke(epilog, this, handler);
    }

    
    /// /////////////////////////////////////////////////////////////////////// /// 
    /// ----- Connector protocol                                           ----- ///
    
    public void onLogStart() {
        // A new log session starts from the placeholder token again. It then posts the hidden
        // players, sign tags and user aliases taken from the current plugin state.
        this.resetEpilogToken();
        HashMap<String, Object> data = new HashMap<String, Object>();
        JSONObject state = this.plugin.getState();
        data.put("hiddenPlayers", state.optJSONArray("hiddenPlayers"));
        data.put("signTags", state.optJSONArray("signTags"));
        data.put("userAliases", this.plugin.tags.userAliases);
        this.postEvent("dr_state", null, data, true);
    }

    public void onLogSendRequestPrepare (JSONObject info) {
        info.put("dr_token", this.loggingServerToken);
    }
    
    /**
     * For a tagged item, "DiviningRod:" plus its tag. Null for any item without a tag.
     */
    public String stringForItem (ItemStack item) {
        String tag = this.plugin.ui.readTag(item);
        if (tag == null) return null;
        return "DiviningRod:" + tag;
    }
    
    /**
     * Errors are printed, not thrown. The token is stored before the tags are applied, so it is
     * kept even if they fail to parse.
     */
    public void tagTargetsHandler (Object obj) {
        try {
            Map<String, Object> data = (Map<String, Object>) this.data.get(obj);
            String dr_token = (String) data.get("dr_token");
            if (dr_token != null) 
                this.loggingServerToken = dr_token;
            this.setTagsFromServer(data);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each section (tags, playerTags, playerAttributes, aliases) is touched only when present.
     * Without "diff", a present section replaces its map. With diff true it merges, and a tag
     * whose value is not an array is removed. For example, diff true with tags {"a": null, "b":
     * [...]} removes "a", replaces "b" and keeps the rest.
     */
    public void setTagsFromServer(Map<String, Object> data) {
        Boolean diff = (Boolean) data.get("diff");
        if (diff == null) diff = false;
        this.tagUsageKeys = null;

        TagTargets tagTargets = this.plugin.tagTargets;
        
        JSONObject tags = (JSONObject) data.get("tags");
        if (tags != null) {
            if (!diff) tagTargets.serverTags.clear();

            for (Map.Entry<String, Set<Target>> entry: tagsFromJSON(tags).entrySet()) {
                String tag = entry.getKey();
                Set<Target> targets = entry.getValue();
                if (targets == null) tagTargets.serverTags.remove(tag);
                else tagTargets.serverTags.put(tag, targets);
            }
        }
        
        JSONObject playerTags = (JSONObject) data.get("playerTags");
        if (playerTags != null) {
            if (!diff) tagTargets.serverPlayerTags.clear();

            for (String player: playerTags.keySet()) {
                UUID uid = UUID.fromString(player);
                Map<String, Set<Target>> playerTagTargets = tagTargets.serverPlayerTags.get(uid);
                if (playerTagTargets == null) {
                    playerTagTargets = new HashMap<String, Set<Target>>();
                    tagTargets.serverPlayerTags.put(uid, playerTagTargets);
                }

                tags = playerTags.getJSONObject(player);

                for (Map.Entry<String, Set<Target>> entry: tagsFromJSON(tags).entrySet()) {
                    String tag = entry.getKey();
                    Set<Target> targets = entry.getValue();
                    if (targets == null) playerTagTargets.remove(tag);
                    else playerTagTargets.put(tag, targets);
                }
            }
        }
        
        // Incoming data is grouped by player and then attribute. It is stored transposed, as
        // attribute then player UUID to value.
        JSONObject playerAttrs = (JSONObject) data.get("playerAttributes");
        if (playerAttrs != null) {
            if (!diff) tagTargets.serverPlayerAttributes.clear();
            for (String player: playerAttrs.keySet()) {
                UUID uid = UUID.fromString(player);
                JSONObject attrs = playerAttrs.getJSONObject(player);
                for (String attr: attrs.keySet()) {
                    Map<UUID, Double> attrValues = tagTargets.serverPlayerAttributes.get(attr);
                    if (attrValues == null) {
                        attrValues = new HashMap<UUID, Double>();
                        tagTargets.serverPlayerAttributes.put(attr, attrValues);
                    }
                    attrValues.put(uid, attrs.getDouble(attr));
                }
            }
        }
        
        JSONObject aliases = (JSONObject) data.get("aliases");
        if (aliases != null) {
            if (!diff) this.plugin.tags.serverAliases.clear();
            for (String alias: aliases.keySet()) {
                String tag = aliases.getString(alias);
                this.plugin.tags.serverAliases.put(alias, tag);
            }
        }
    }
    
    /**
     * optJSONArray returns null for JSON null and for any non-array value. Such a tag is stored
     * with a null set, which the callers treat as removal.
     */
    private Map<String, Set<Target>> tagsFromJSON(JSONObject data) {
        Map<String, Set<Target>> tags = new HashMap<String, Set<Target>>(data.length());
        
        for (final String tag: data.keySet()) {
            JSONArray targets = data.optJSONArray(tag);
            if (targets == null) {
                tags.put(tag, null);
                continue;
            }
            tags.put(tag, Target.setFromJSON(targets));
        }
        
        return tags;
    }
    
    // @todo dt must be in ticks, scale by 1/20 to interpret as seconds!
    public void addTagUsage (String rawTag, Player player, long dt) {
        // Blocked tags are never counted. Tags not in the known key set are dropped too, so
        // arbitrary names create no counters.
        Tags.TagInfo info = plugin.tags.parse(rawTag);
        if (info.isBlocked()) return;
        
        String key = info.tag;
        if (key.startsWith(TagTargets.playerTagPrefix)) key = playerKey;
        else if (key.startsWith(SignTagTargets.signTagPrefix)) key = signKey;

        if (!this.getTagUsageKeys().contains(key)) return;
        
        // Negated use is counted separately under a "-" prefix, after the known-key check on the
        // bare key.
        if (info.neg) key = "-" + key;
            
        synchronized (this.tagUsageLock) {
            Long ticks = this.tagUsage.get(key);
            if (ticks == null) {
                ticks = new Long(0);
                // The first time a key is seen, a plotter is created while the lock is still held,
                // so the plotter always finds a value for its key.
                this.addTagUsagePlotter(key);
            }
            ticks += dt;
            this.tagUsage.put(key, ticks);
        }
    }
    
    /**
     * Rebuilt lazily from all available tags plus the two grouped keys.
     */
    private Set<String> getTagUsageKeys () {
        if (this.tagUsageKeys == null) {
            this.tagUsageKeys = new HashSet<String>();
            this.tagUsageKeys.addAll(this.plugin.tagTargets.availableTags(null));
            this.tagUsageKeys.add(playerKey);
            this.tagUsageKeys.add(signKey);
        }
        return this.tagUsageKeys;
    }
    
    private void addTagUsagePlotter(String key) {
        if (this.tagUsageGraph == null) return;
        
        this.tagUsageGraph.addPlotter(new Metrics.Plotter(key) {
            @Override
            public int getValue() {
                String key = this.getColumnName();
                int v = 0;
                synchronized (Remote.this.tagUsageLock) {
                    // Counters hold ticks, and 20 ticks make one second. For example, 1200 ticks
                    // are reported as 60.
                    v = Remote.this.tagUsage.get(key).intValue() / 20;
                }
                return v;
            }
            @Override
            public void reset() {
                String key = this.getColumnName();
                synchronized (Remote.this.tagUsageLock) {
                    // After each report, the counter for this key restarts at zero.
                    Remote.this.tagUsage.put(key, new Long(0));
                }
            }
        });
    }
    
}
