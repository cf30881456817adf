/*
 * Models a divining-rod target that is either a fixed location or a player whose live position is
 * looked up on each call, with a stored priority that a per-tag player attribute can override.
 * Targets round-trip through JSON objects and arrays, and setFromJSON drops entries that cannot be
 * resolved. The static server and plugin fields are shared by every instance and must be assigned
 * before fromJSON, getLocation or getPriority dereference them.
 */
package ch.heap.bukkit.diviningrod;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;

public class Target{	
	/**
	 * Stays null for player targets, in which case getLocation resolves the player's current
	 * position instead.
	 */
	private Location location = null;
	/**
	 * When set, toJSON omits "y", so a 2d target reloads at y 0 with the flag set again.
	 */
	public boolean is2d = false;
	public OfflinePlayer player = null;
	
	/**
	 * Defaults to 0, and toJSON leaves out a zero priority, so reloading without a "priority" key
	 * gives 0 back.
	 */
	private double priority = 0;
	
	public static Server server;	
	public static DiviningRod plugin;
	
	
	public Target(){}
	
	public Target(Location location){
		this.location = location;
	}
	
	public Target( OfflinePlayer player ){
		this.player = player;
	}
	
	
	/**
	 * A fixed location always wins; for a player target the result is null when the player is in
	 * plugin.hiddenPlayers, offline (getPlayer returns null) or dead.
	 */
	public Location getLocation(){
		if( location != null ) return location;
		if( player == null ) return null;
		if( plugin.hiddenPlayers.contains( player.getUniqueId() ) ) return null;
		
		Player onlinePlayer = player.getPlayer();
		if( onlinePlayer == null ) return null;
		if( onlinePlayer.isDead() ) return null;
		return onlinePlayer.getLocation();
	}
	
	/**
	 * Location-only targets always return the stored priority; for a player the tag's attribute
	 * from plugin.tagTargets replaces it when one exists.
	 */
	public double getPriority( String tag ){
		if( player == null ) return priority;
		
		Double attribute = plugin.tagTargets.getPlayerAttribute( tag, player.getUniqueId() );
		if( attribute == null ) return priority;
		return attribute;
	}
	
	
	

	

	/**
	 * Returns null if there is neither a "world" nor a "player" key, or if the world is not loaded
	 * on this server. A missing "y" marks the target as 2d, at y 0 like the spawn targets. A
	 * malformed UUID string makes UUID.fromString throw.
	 */
	public static Target fromJSON( JSONObject data ){
		Target target = new Target();
		
		if( data.has( "world" ) ){
			double x = data.optDouble( "x" );
			double y = data.optDouble( "y", 0 );
			double z = data.optDouble( "z" );
			target.is2d = !data.has( "y" );
			
			// When both "world" and "player" are present, only this branch runs, so the player key
			// is ignored.
			UUID uid = UUID.fromString( data.optString("world"));
			World world = server.getWorld(uid);
			if( world == null ) return null;
			
			target.location = new Location( world,x,y,z );
		}
		else if( data.has( "player" )){
			UUID uid = UUID.fromString( data.optString("player"));
			target.player = server.getOfflinePlayer(uid);
		}
		else
			return null;
		
		if( data.has( "priority" ) ){
			target.priority = data.optDouble( "priority" );
		}
		

		return target;
	}
	
	
	/**
	 * Unresolvable entries are skipped, and entries equal under equals/hashCode collapse into one
	 * set element.
	 */
	public static Set<Target> setFromJSON( JSONArray data ){
		int nTargets = data.length();
		Set<Target> targetSet = new HashSet<Target>(nTargets);
		for( int i = 0 ; i < nTargets; i++ ){
			Target target = Target.fromJSON( data.getJSONObject(i) );
			if( target != null ) targetSet.add(target);
		}
		return targetSet;
	}
	
	public JSONObject toJSON(){
		JSONObject data = new JSONObject();
		if( location != null ){
			data.put( "x", location.getX() );
			if( !is2d )
				data.put( "y", location.getY() );
			data.put( "z", location.getZ() );
			data.put( "world", location.getWorld().getUID().toString() );
		}
		// Both keys are written if both fields are set, which fromJSON itself never produces.
		if( player != null ){
			data.put( "player", player.getUniqueId().toString() );
		}
		if( priority != 0 )
			data.put( "priority", priority );
		
		return data;
	}

	@Override
	public boolean equals(Object object) {
		if( object == this )
			return true;
		
		if( !(object instanceof Target) ) return false;
		Target target = (Target) object;

		// Priority is compared first; after that only the location and player that this target
		// holds are compared with the other's.
		if( priority != target.priority ) return false;

		if( this.location != null && !this.location.equals( target.location ) )
			return false;
		if( this.player != null && !this.player.equals( target.player ) )
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode(){
		// Priority is left out of the hash, so targets that differ only in priority land in the
		// same bucket.
		if( location != null )
			return location.hashCode();
		if( player != null )
			return player.hashCode();
		return 0;
	}
	
	@Override
	public String toString(){
		return toJSON().toString();
	}


}
