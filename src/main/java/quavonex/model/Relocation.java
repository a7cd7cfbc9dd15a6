package quavonex.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps track of relocations that have been performed.
 */
public class Relocation {
	/**
	 * Each map is keyed by the address before the move, and the value is the new address. Unmoved
	 * objects get no entry.
	 */
	private Map<Integer, Integer> gameMapRelocation = new TreeMap<Integer, Integer>();
	private Map<Integer, Integer> gameTileMapRelocation = new TreeMap<Integer, Integer>();
	
	/**
	 * Relocate the given map to the given address and keep track of it.
	 * @param map the map to move
	 * @param addr the address to move the map to
	 */
	public void relocate(GameMap map, int addr) {
		// Moving to the same address is not recorded, so find returns it unchanged either way.
		if (map.address() != addr) {
			gameMapRelocation.put(map.address(), addr);
			map.setAddress(addr);
		}
	}
	
	/**
	 * Relocate the given tilemap to the given address and keep track of it.
	 * @param tilemap the tilemap to move
	 * @param addr the address to move the tilemap to
	 */
	public void relocate(GameTileMap tilemap, int addr) {
		if (tilemap.address() != addr) {
			gameTileMapRelocation.put(tilemap.address(), addr);
			tilemap.setAddress(addr);
		}
	}
	
	/**
	 * Find the new address of a given map if it has been relocated, otherwise return the given address.
	 * @param oldAddr the old map address
	 * @return the new address, relocated if necessary
	 */
	public int findGameMap(int oldAddr) {
		// Only one lookup is made. If an object moved twice, the entry for its first address still
		// gives the middle address.
		if (gameMapRelocation.containsKey(oldAddr))
			return gameMapRelocation.get(oldAddr);
		else
			return oldAddr;
	}
	
	/**
	 * Find the new address of a given tilemap if it has been relocated, otherwise return the given address.
	 * @param oldAddr the old tilemap address
	 * @return the new address, relocated if necessary
	 */
	public int findGameTileMap(int oldAddr) {
		if (gameTileMapRelocation.containsKey(oldAddr))
			return gameTileMapRelocation.get(oldAddr);
		else
			return oldAddr;
	}

}
