package quavonex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import quavonex.model.GameDoors;
import quavonex.model.GameMap;
import quavonex.model.GameTileMap;
import quavonex.model.Saga2;

/**
 * Builds the small cartridge images the tests open: a near-empty image as ../shared/ROM-NOTES.md
 * describes it, and content added through the model's own calls.
 */
public final class TestImages {

	private TestImages() {}

	/** Writes a 256 KiB image with empty script banks and a C-script range of return statements. */
	public static Path blank(Path dir, String name) throws IOException {
		byte[] rom = new byte[0x40000];
		word(rom, 0xB, 0x0000, 0x4000);
		word(rom, 0xA, 0x0000, 0x4000);
		word(rom, 0xB, 0x2B80, 0x6B80);
		word(rom, 0xF, 0x0250, 0x4270);
		word(rom, 0xB, 0x3400, 0x7400);
		Arrays.fill(rom, 0xC * 0x4000 + 0x0680, 0xC * 0x4000 + 0x2EFF, (byte) 0x06);
		Path path = dir.resolve(name);
		Files.write(path, rom);
		return path;
	}

	/**
	 * A blank image given one tile map (CLEAR 1,2) and the given number of maps, door i leading to
	 * map i, saved and reopened.
	 */
	public static Saga2 withMaps(Path dir, String name, int count) throws Exception {
		Saga2 rom = new Saga2(blank(dir, name));
		GameTileMap tilemap = GameTileMap.addTileMap(rom);
		tilemap.commands.insertCommand(tilemap.createClear(1, 2), 0);
		for (int i = 0; i < count; i++)
			GameDoors.get(rom).getDoor(i).setGameMap(GameMap.addMap(rom));
		rom.save();
		return new Saga2(dir.resolve(name));
	}

	private static void word(byte[] rom, int bank, int offset, int value) {
		rom[bank * 0x4000 + offset] = (byte) value;
		rom[bank * 0x4000 + offset + 1] = (byte) (value >> 8);
	}
}
