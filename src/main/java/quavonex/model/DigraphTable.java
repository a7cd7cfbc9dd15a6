/*
 * Loads a table of glyph pairs from a fixed ROM bank once and caches it on the Saga2 object,
 * mapping each digraph code to two glyph bytes; get returns the cached instance when there is one.
 */
package quavonex.model;

import java.nio.ByteBuffer;

public class DigraphTable {
	private static final int BANK = 0x0f;
	private static final int ADDRESS = 0x6560;
	private ByteBuffer table;

	public static DigraphTable get(Saga2 rom) {
		DigraphTable digraphs = rom.getDigraphs();
		if (digraphs == null) {
			digraphs = new DigraphTable(rom);
			rom.setDigraphs(digraphs);
		}
		return digraphs;
	}

	private DigraphTable(Saga2 rom) {
		final int size = 0xa0;
		table = ByteBuffer.allocate(size*2);
		// bank reads take offsets relative to the 0x4000 bank window
		rom.read(BANK, ADDRESS - 0x4000, table, size);
	}

	/**
	 * Each entry is two bytes and code 0x4e is entry 0, so digraph 0x50 reads bytes 4 and 5.
	 */
	public int getGlyph1(int digraph) {
		return 0xff & table.get((digraph - 0x4e)*2);
	}

	public int getGlyph2(int digraph) {
		return 0xff & table.get((digraph - 0x4e)*2+1);
	}

}
