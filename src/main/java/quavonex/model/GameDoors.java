/*
 * Holds all 0x220 door records of the doors bank, read once and cached on the Saga2 object. Doors
 * 0-511 come from consecutive four-byte records at offset 0, and doors 512-543 come from records
 * at 0x2f80. save writes them back in that same layout.
 */
package quavonex.model;

public class GameDoors {

	public static final int COUNT = 0x220;
	public static final int BANK = 0x07;

	public static GameDoors get(Saga2 rom) {
		GameDoors doors = rom.getDoors();
		if (doors == null) {
			doors = new GameDoors(rom);
			rom.setDoors(doors);
		}
		return doors;
	}

	/**
	 * Clears every door's reference to the given map, compared by identity. It reads the cached
	 * doors, so GameDoors.get must have run first; saveAll relies on the same thing.
	 */
	static void removeMap(Saga2 rom, GameMap map) {
		GameDoors doors = rom.getDoors();
		for (int i=0;i<GameDoors.COUNT;i++) {
			Door door = doors.getDoor(i);
			if (door.getGameMap() == map) door.setGameMap(null);
		}
	}

	public static void saveAll(Saga2 rom) {
		GameDoors doors = rom.getDoors();
		doors.save(rom);
	}

	private void save(Saga2 rom) {
		int addr = 0;
		for (int i=0;i<512;i++) {
			addr=doors[i].save(rom,addr);
		}
		addr = 0x2f80;
		for (int i=0;i<32;i++) {
			addr=doors[i+512].save(rom,addr);
		}
	}

	private Door[] doors = new Door[COUNT];

	private GameDoors(Saga2 rom) {
		for (int i=0;i<512;i++) {
			doors[i]=new Door(rom, 4*i);
		}
		for (int i=0;i<32;i++) {
			doors[i+512]=new Door(rom, 0x2f80+4*i);
		}
	}

	public Door getDoor(int index) {
		return doors[index];
	}

}
