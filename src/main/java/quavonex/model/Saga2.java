/*
 * Holds a whole ROM image in memory as a little-endian buffer and serves as the access point
 * through which the model classes read and write it. Every location is addressed as a bank number
 * plus an offset within that bank. Loading reads the file, creates the map, tileset and tilemap
 * registries, and runs the GameMap and GameTileMap scans against this object. Saving runs each
 * component's checks and stops on failure. It then relocates maps and tilemaps, has each component
 * write itself back into the buffer, recomputes the checksum and writes the file.
 */
package quavonex.model;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Saga2 {
	private Path path;
	private ByteBuffer rom;
	private Map<Integer, GameMap> maps;
	private Map<Integer, GameTileSet> tilesets;
	private Map<Integer, GameTileMap> tilemaps;
	private GameDoors doors;
	private GameScriptIndex scriptindex;
	private DigraphTable digraphs;
	private List<Item> items;
	private List<Monster> monsters;
	private List<Shop> shops;
	private List<Encounter> encounters;
	private List<EncounterSet> encountersets;
	
	public Saga2(Path path) throws IOException {
		this.path = path;
		// The whole file goes into one array-backed buffer, and every read and write below indexes
		// that array, so the file size bounds every address.
		rom = ByteBuffer.wrap(Files.readAllBytes(path));
		// Makes getShort and putShort little-endian, so the bytes 0x34 0x12 read as the word
		// 0x1234.
		rom.order(ByteOrder.LITTLE_ENDIAN);
		maps = new HashMap<Integer, GameMap>();
		tilesets = new HashMap<Integer, GameTileSet>();
		tilemaps = new HashMap<Integer, GameTileMap>();
		GameMap.findAll(this);
		GameTileMap.findAll(this);
	}
	
	public String getName() {
		return path.getFileName().toString();
	}
	
	/**
	 * Perform save checks, then relocations, and then save all the data to this game.
	 * @throws SaveException
	 */
	public void save() throws IOException, SaveException {
		saveAs(path);
	}
	
	public void saveAs(Path path) throws IOException, SaveException {
		List<String> messages = new ArrayList<String>();
		boolean okay = true;
		// &= does not short-circuit, so every check runs and adds its messages even after one
		// fails; only the first message is reported.
		okay &= GameMap.saveCheck(this, messages);
		okay &= GameTileMap.saveCheck(this, messages);
		okay &= GameScriptIndex.saveCheck(this, messages);
		okay &= Monster.saveCheck(this, messages);
		
		if (!okay) {
			if (messages.isEmpty())
				throw new SaveException("Unknown error");
			else
				throw new SaveException(messages.get(0));
		}
		
		// Do relocations
		Relocation relocation = new Relocation();
		// Runs only after every check has passed and before any save, with one Relocation shared
		// by both steps to record old-to-new addresses.
		GameMap.relocate(this, relocation);
		GameTileMap.relocate(this, relocation);
		
		// Do saves
		GameMap.saveAll(this);
		GameDoors.saveAll(this);
		GameTileMap.saveAll(this);
		GameTileSet.saveAll(this);
		GameScriptIndex.saveAll(this);
		Item.saveAll(this);
		Monster.saveAll(this);
		Shop.saveAll(this);
		Encounter.saveAll(this);
		EncounterSet.saveAll(this);
		
		// Recalculate checksum
		int addr_checksum = 334;
		// Sums every byte as an unsigned value except the two checksum bytes at 334 and 335. Only
		// the low 16 bits are stored, high byte first.
		int checksum = 0;
		for (int i = 0; i < rom.limit(); i++) {
			if (i != addr_checksum && i != addr_checksum+1)
				checksum += 0xff & rom.get(i);
		}
		// For example, a sum of 0x12345 stores 0x23 at 334 and 0x45 at 335.
		rom.put(addr_checksum, (byte) (0xff & (checksum >> 8)));
		rom.put(addr_checksum+1, (byte) (0xff & checksum));
		
		Files.write(path, rom.array());
		if (rom.arrayOffset() != 0)
			throw new IllegalStateException();
	}
	
	public void read(int bank, int addr, ByteBuffer target, int length) {
		// bank << 14 is bank times 0x4000, so bank 2 offset 0x10 is file position 0x8010. Copies
		// length bytes into the start of the target's array, whatever its position.
		System.arraycopy(rom.array(), rom.arrayOffset()+((bank << 14)+addr), target.array(), target.arrayOffset(), length);
	}
	
	public int readSignedByte(int bank, int addr) {
		// Returns -128..127; readUnsignedByte masks the same byte to 0–255.
		return rom.get((bank << 14)+addr);
	}

	public int readUnsignedByte(int bank, int addr) {
		return 0xff & rom.get((bank << 14)+addr);
	}
	
	public int readUnsignedWord(int bank, int addr) {
		return 0xffff & rom.getShort((bank << 14)+addr);
	}

	public int readUnsignedThreeByteInteger(int bank, int addr) {
		int index = (bank << 14)+addr;
		// Assembles three bytes low first; for example, 0x56 0x34 0x12 reads as 0x123456.
		int x = 0xff & rom.get(index++);
		x = x | ((0xff & rom.get(index++)) << 8);
		x = x | ((0xff & rom.get(index)) << 16);
		return x;
	}
	
	public int write(int bank, int addr, ByteBuffer source, int length) {
		System.arraycopy(source.array(), source.arrayOffset(), rom.array(), rom.arrayOffset()+((bank << 14)+addr), length);
		// Returns the advanced offset within the bank, not a file position, so callers can chain
		// writes.
		return addr + length;
	}

	public int writeByte(int bank, int addr, int value) {
		rom.put((bank << 14)+addr, (byte) value);
		return addr + 1;
	}
	
	public int writeWord(int bank, int addr, int value) {
		// putShort stores the low 16 bits of value, low byte first.
		rom.putShort((bank << 14)+addr, (short) value);
		return addr + 2;
	}
	
	public int writeThreeByteInteger(int bank, int addr, int value) {
		int index = (bank << 14)+addr;
		rom.put(index++, (byte) (value & 0xff));
		rom.put(index++, (byte) ((value >> 8) & 0xff));
		rom.put(index, (byte) ((value >> 16) & 0xff));
		return addr+3;
	}
	
	/**
	 * These package-private accessors return the field objects themselves, so changes made by
	 * callers go straight into this instance.
	 */
	Map<Integer, GameMap> getMaps() {
		return maps;
	}
	
	Map<Integer, GameTileSet> getTileSets() {
		return tilesets;
	}
	
	Map<Integer, GameTileMap> getTileMaps() {
		return tilemaps;
	}

	GameDoors getDoors() {
		return doors;
	}

	void setDoors(GameDoors doors) {
		this.doors = doors;
	}

	GameScriptIndex getScriptIndex() {
		return scriptindex;
	}

	void setScriptIndex(GameScriptIndex scriptindex) {
		this.scriptindex = scriptindex;
	}

	DigraphTable getDigraphs() {
		return digraphs;
	}

	void setDigraphs(DigraphTable digraphs) {
		this.digraphs = digraphs;
	}

	List<Item> getItems() {
		return items;
	}

	void setItems(List<Item> items) {
		this.items = items;
	}

	List<Monster> getMonsters() {
		return monsters;
	}

	void setMonsters(List<Monster> monsters) {
		this.monsters = monsters;
	}
	
	List<Shop> getShops() {
		return shops;
	}

	void setShops(List<Shop> shops) {
		this.shops = shops;
	}

	List<Encounter> getEncounters() {
		return encounters;
	}

	void setEncounters(List<Encounter> encounters) {
		this.encounters = encounters;
	}
	
	List<EncounterSet> getEncounterSets() {
		return encountersets;
	}

	void setEncounterSets(List<EncounterSet> sets) {
		this.encountersets = sets;
	}
	
	int getMapNumber() {
		// Post-increment hands out 0, 1, 2 and so on over successive calls. The counter belongs to
		// this instance and is not reset in this class.
		return map_number++;
	}
	
	int getTileMapNumber() {
		return tilemap_number++;
	}
	
	private int map_number = 0;
	private int tilemap_number = 0;
}
