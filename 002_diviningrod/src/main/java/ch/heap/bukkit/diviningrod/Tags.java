package ch.heap.bukkit.diviningrod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class Tags {
    private final DiviningRod plugin;

    public Set<String> whitelist = new HashSet<String>();
    public Set<String> blacklist = new HashSet<String>();

    public Map<String,String> userAliases = new HashMap<String,String>(); // user aliases
    public Map<String,String> serverAliases = new HashMap<String,String>(); // server aliases

    /**
     * This set is shared and returned for unknown tags, so it must never be modified. tagQuery
     * copies before adding to it.
     */
    private final static Set<Target> noTargets = new HashSet<Target>();

    public Tags(final DiviningRod plugin) {
        this.plugin = plugin;
    }

    /**
     * Get the names of all available tags
     *
     * @param player Player to list the tags for
     * @return List of tag names
     */
    public List<String> tagList(Player player) {
        // An empty whitelist means no restriction, and the blacklist always wins. The placeholders
        // are appended after sorting so they stay last and are never filtered.
        Set<String> tags = plugin.tagTargets.availableTags(player);
        tags.addAll(userAliases.keySet());
        tags.addAll(serverAliases.keySet());
        if(!whitelist.isEmpty()) tags.retainAll(whitelist);
        tags.removeAll(blacklist);
        List<String> ordered = new ArrayList<String>(tags); // order tag list
        Collections.sort(ordered);
        if(plugin.enablePlayerNameTags) ordered.add("@<player>");
        if(plugin.enableSignTags) ordered.add("#<signtag>");
        return ordered;
    }
/**
 * parse raw tag to tag and differenciate neg
 * @param rawTag
 * @return taginfo with boolean checks methods
 */
    public TagInfo parse(String rawTag){
        // Only one alias step is followed, and only one leading "-" is stripped. A negated alias
        // flips the sign, so with alias home -> "-spawn", "-home" gives tag "spawn" with neg
        // false. base keeps the typed name without "-".
        boolean neg = rawTag.startsWith("-");
        String base = neg ? rawTag.substring(1) : rawTag;
        String tag = base;
        String alias = resolveAlias(base);
        boolean isAlias = alias != null;
        if(isAlias) {
            if(alias.startsWith("-")) {
                tag = alias.substring(1);
                neg = !neg;
            } else {
                tag = alias;
            }
        }
        TagInfo info = new TagInfo();
        info.tag = tag;
        info.base = base;
        info.neg = neg;
        info.alias = isAlias;
        return info;
    }
    
    public class TagInfo{
    	public String tag;
    	public String base;
    	public boolean alias;
        public boolean neg;
        /**
         * is Tag not allowed ?
         */
		public boolean isBlocked() {
			// The checks use base, the name as typed, not the tag an alias resolves to.
			if(blacklist.contains(base)) return true;
			// if whitelist is not set, allow everything
			if(!whitelist.isEmpty() && !whitelist.contains(base)) return true;
			if(!plugin.enablePlayerNameTags && base.startsWith(TagTargets.playerTagPrefix)) return true;
			if(!plugin.enableSignTags && base.startsWith(SignTagTargets.signTagPrefix)) return true;
			return false;
		}

		/**
		 * is registered tag or server alias
		 * @param player
         */
		public boolean isValid(Player player) {
			// Aliases are accepted without checking the tag they point to.
			if(alias) return true;   // allow aliases
			if(base.startsWith(TagTargets.playerTagPrefix)) return true; // dynamic names
			if(base.startsWith(SignTagTargets.signTagPrefix)) return true; // dynamic sign
			return plugin.tagTargets.availableTags(player).contains(base);
		}
    }

    private String resolveAlias(String alias) {
        String tag;
        // user alias > server alias; parse takes care of handling negations
        tag = userAliases.get(alias);
        if(tag != null) return tag;
        tag = serverAliases.get(alias);
        return tag; // (this might be null, which is fine and expected)
    }

    /**
     * Core function: Returns a TagQueryResult. Given a TargetList
     * <target>, it selects the target according to their priority and
     * computes the distance between the two.
     *
     * @param rawTag   Name of the tag to query
     * @param player   Player to query for
     * @return TagQueryResult ()
     */
    public TagQueryResult tagQuery(String rawTag, Player player) {
        // request received from a player, rawTag can be a tag, negation or alias
        TagInfo info = parse(rawTag);
        // A blocked tag is looked up under the literal name "nope".
        String tag = info.isBlocked() ? "nope" : info.tag;	
        // r = -1 negates priority and squared distance, so the same max/min comparisons pick the
        // lowest priority and the farthest target. For example, distances 4 and 9 become -4 and
        // -9, and -9 wins.
        double r = info.neg ? -1 : 1;
        TagQueryResult response = new TagQueryResult();
        World w = player.getWorld();
        Location pLoc = player.getLocation();
        Location pLoc2d = new Location(pLoc.getWorld(), pLoc.getX(), 0.0d, pLoc.getZ());
        UUID uid = player.getUniqueId();
        boolean force2d = !plugin.use3dPlayers.contains(uid);

        Target locked = plugin.getLockedTarget(uid, rawTag);
        Set<Target> ignore = plugin.getIgnoredTargets(uid, rawTag);

        Target topTarget = null;
        double maxPriority = Double.NEGATIVE_INFINITY, minDistance = Double.POSITIVE_INFINITY;

        Collection<Target> tagTargets = targetsForTag(tag, player);
        // The copy is needed because the collection may be noTargets, a cached list or a live
        // view.
        if(locked != null && !tagTargets.contains(locked)) {
            tagTargets = new ArrayList<Target>(tagTargets);
            tagTargets.add(locked);
        }

        int nTargetsChecked = 0;
        int nTargetsTotal = 0;
        for(Target target : tagTargets) {
            Location location = target.getLocation();
            // Targets with no location or in another world are not counted at all.
            if(location == null || !w.equals(location.getWorld())) continue;
            if(target.player != null && target.player.equals(player)) continue;
            // The total is counted before the ignore and lock filters, so nIgnored also includes
            // targets excluded by a lock.
            nTargetsTotal ++;
            if(ignore.contains(target)) continue;
            if(locked != null && !locked.equals(target)) continue;
            nTargetsChecked ++;
            double priority = r * target.getPriority(tag);
            if(priority < maxPriority) continue;
            Location loc = target.is2d ? pLoc2d : pLoc;
            // Y is overwritten on every pass before use, so the vertical difference is always zero
            // in 2d mode.
            if(force2d) loc.setY(location.getY());
            double dist = r * location.distanceSquared(loc);
            // At equal priority the nearer target wins, and on an exact tie the later one wins.
            if(priority == maxPriority && dist > minDistance) continue;
            topTarget = target;
            maxPriority = priority;
            minDistance = dist;
        }

        // we use the squared distance only internally for comparing. After all this
        // is done, we can transform it back to distance.
        if(topTarget != null) minDistance = Math.sqrt(r * minDistance);

        response.target = topTarget;
        // For example, 3.0 becomes 2.2 and 0.5 becomes 0. With no target the distance stays
        // positive infinity.
        response.distance = Math.max(minDistance - 0.8, 0.0); // shorten by 0.8, never below zero
        response.nTargets = nTargetsTotal;
        response.nIgnored = nTargetsTotal - nTargetsChecked;
        response.locked = locked != null;

        return response;
    }

    public class TagQueryResult {
        public Target target;
        public double distance;
        public int nTargets;
        public int nIgnored;
        public boolean locked;
    }

    private Collection<Target> targetsForTag(String tag, Player player) {
        // first let's look up the target using TagTargets routines. this calls into other routines
        // for the dynamic tags, as well as checking for normal tags
        Collection<Target> targets = plugin.tagTargets.targetsForTag(tag, player);
        // Sign tags are consulted only when TagTargets finds nothing. This method never returns
        // null.
        if(targets != null) return targets;

        if(plugin.enableSignTags) {
            targets = plugin.signTagTargets.targetsForTag(tag);
            if(targets != null) return targets;
        }

        return noTargets;
    }



}
