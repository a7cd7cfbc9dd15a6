/*
 * Decodes, edits, renders and writes back tile maps, each stored as a byte stream of drawing
 * commands in ROM bank 8 or 9. A map's encoded address is its bank-8 offset when below 0x4000, or
 * its bank-9 offset plus 0x4000. The rom's tile-map table caches decoded maps by address. findAll
 * fills that table from game maps and by scanning the gaps between them, relocate and getSize pack
 * maps into bank 8 and then bank 9, and saveAll writes every map and zero-fills each bank's tail.
 * Command holds one encoded command, and its apply replays it onto an Instance, a 64x64 canvas
 * whose current point and line end carry over between commands.
 */
package quavonex.model;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;

public class GameTileMap {
	
	//commands
	private static final int COMMAND_STOP = 0x00;
	/**
	 * The high nibble of a command's first byte selects one of these opcodes, and 0x0A is the
	 * largest one that size and apply accept.
	 */
	private static final int COMMAND_SET_SINGLE = 0x01;
	private static final int COMMAND_SET_COORDS = 0x02;
	private static final int COMMAND_DRAW_RECTANGLE_OUTLINE = 0x03;
	private static final int COMMAND_DRAW_RECTANGLE_FILLED = 0x04;
	private static final int COMMAND_DRAW_CIRCLE = 0x05;
	private static final int COMMAND_DRAW_LINE = 0x06;
	private static final int COMMAND_CLEAR = 0x07;
	private static final int COMMAND_FLOOD = 0x08;
	private static final int COMMAND_CONTINUE_LINE = 0x09;
	private static final int COMMAND_CONDITION = 0x0A;
	
	/**
	 * Encoded address as described above; a map made by addTileMap instead holds 65536 plus its
	 * number until it is relocated.
	 */
	private int address;
	
	
	/**
	 * Row 0 is the synthetic START and row i shows commands.get(i-1); since getSize reports
	 * commands.size(), the last stored command, normally the STOP, gets no row.
	 */
	public class CommandListModel extends AbstractListModel<Command> {
		public CommandListModel(List<Command> commands) { this.commands = commands; }
		
		@Override public int getSize() { return commands.size(); }
		@Override public Command getElementAt(int index) { return index == 0 ? start : commands.get(index-1); }
		
		/**
		 * Index is a view row, so row 0 (START) cannot be removed and row i removes list entry
		 * i-1.
		 */
		public void removeCommand(int index) {
			if (index > 0) {
				commands.remove(index-1);
				fireIntervalRemoved(this, index, index);
			}
		}
		
		/**
		 * Index is a list index, not a row; the command then appears at row index+1, which is
		 * returned.
		 */
		public int insertCommand(Command cmd, int index) {
			commands.add(index, cmd);
			fireIntervalAdded(this, index+1, index+1);
			return index+1;
		}
		
		/**
		 * Returns the view row of the last inserted command, index+cmds.length.
		 */
		public int insertCommands(Command[] cmds, int index) {
			commands.addAll(index, Arrays.asList(cmds));
			fireIntervalAdded(this, index+1, index+cmds.length);
			return index+cmds.length;
		}
		
		public List<Command> getCommands() { return commands; }
		
		/**
		 * Shared by reference with the owning map, so size and save see every edit made through
		 * this model.
		 */
		public List<Command> commands;
		
		/**
		 * Wraps an empty array, so these overrides keep it from calling getCommand, whose
		 * data.get(0) would throw on a zero-capacity buffer.
		 */
		private final Command start = new Command(new byte[] {}) {
			@Override public boolean isStop() { return false; }
			@Override public int size() { return 0; }
			@Override public void apply(GameTileMap.Instance inst) { }
			@Override public String toString() { return "START"; }
		};
	}
	
	public enum Tool {
		TILE,
		LINE,
		RECTANGLE_OUTLINE,
		RECTANGLE_FILLED,
		CIRCLE,
		FLOOD,
		CLEAR,
		TRIGGER,
		NPC,
	};
	
	
	/**
	 * Decodes from ROM and caches only on the first request for addr, so repeat calls return the
	 * same object.
	 */
	public static GameTileMap get(Saga2 rom, int addr) {
		Map<Integer, GameTileMap> tilemaps = rom.getTileMaps();
		GameTileMap tilemap = tilemaps.get(addr);
		if (tilemap == null) {
			tilemap = new GameTileMap(rom, addr);
			tilemaps.put(addr, tilemap);
		}
		return tilemap;
	}
	
	/**
	 * Copies the cached maps and sorts them by encoded address, so bank-8 maps come first, then
	 * bank-9 maps, then maps added by addTileMap.
	 */
	public static List<GameTileMap> getAll(Saga2 rom) {
		Map<Integer, GameTileMap> map = rom.getTileMaps();
		List<GameTileMap> tilemaps = new ArrayList<GameTileMap>(map.values());
		Collections.sort(tilemaps, new Comparator<GameTileMap>() {
			@Override
			public int compare(GameTileMap tilemap1, GameTileMap tilemap2) {
				return Integer.compare(tilemap1.address, tilemap2.address);
			}
		});
		return tilemaps;
	}
	
	public static void findAll(Saga2 rom) {
		// Run through all game maps and instantiate their tile maps
		// This will automatically find all tile maps that are still in use
		for (GameMap map : GameMap.getAll(rom)) {
			map.getTileMap();
		}
		
		// Find tile maps between instantiated ones
		List<GameTileMap> tilemaps = getAll(rom);
		// address is the first free offset after the last known map in the current bank; end is
		// the bank size and an exclusive limit.
		int address = 0;
		int end = 0x4000;
		int bank = 8;
		for (GameTileMap tilemap : tilemaps) {
			// Check if bank is full
			if (bank == 8 && tilemap.address >= 0x4000) {
				findAt(rom, bank, address, end);
				address = 0;
				bank = 9;
			}

			// Scans the gap up to this map, then skips past it; for example a map at 0x0100 of
			// size 0x40 leaves address at 0x140.
			findAt(rom, bank, address, tilemap.address&0x3fff);
			address = (tilemap.address&0x3fff) + tilemap.size();
		}
		
		// Check for tile maps after the last instantiated one
		findAt(rom, bank, address, end);
		// If no map lay in bank 9 the loop never switched, so all of bank 9 is scanned here.
		if (bank == 8) {
			// If we haven't scanned the second bank yet, do so now
			findAt(rom, 9, 0, end);
		}
		
		// Set the number of all newly discovered tile maps
		List<GameTileMap> tilemaps1 = getAll(rom);
		for (GameTileMap tilemap : tilemaps1) {
			// Maps decoded from ROM keep number -1 until this point, so each one gets its number
			// from rom.getTileMapNumber in address order.
			if (tilemap.number == -1) {
				tilemap.number = rom.getTileMapNumber();
			}
		}
	}
	
	private static void findAt(Saga2 rom, int bank, int address, int end) {
		// A 0x00 byte decodes as a lone STOP, which makes an empty map, so zero padding is skipped
		// one byte at a time. A command nibble above 0xA makes size() throw, which ends the whole
		// search.
		// end is exclusive: the next known tile map, or the end of the bank.
		while (address < end) {
			// Go through tile map commands until we hit a STOP
			int base = address;
			// Stays true only when the first command read is a STOP, because a STOP ends the inner
			// loop.
			boolean isEmpty = true;
			Command command;
			do {
				command = new Command(rom, bank, address);
				if (!command.isStop()) {
					isEmpty = false;
				}
				// After a STOP, address points just past the map; if a non-STOP command reaches
				// end, the loop stops and the candidate is dropped because it lacks a STOP.
				address += command.size();
			} while (!command.isStop() && address < end);
			
			// Store non-empty tile maps that end properly
			if (!isEmpty && command.isStop() && address <= end) {
				// Turns the bank-relative offset back into an encoded address.
				int encoded;
				if (bank == 8) {
					encoded = base;
				} else if (bank == 9) {
					encoded = 0x4000+base;
				} else throw new IllegalStateException();
				
				// Decodes and caches the map at that address; the check throws when its size does
				// not match the span just scanned.
				GameTileMap next = get(rom, encoded);
				if (base+next.size() != address) throw new IllegalStateException(); // Assume no overlaps
			}
		}
	}
	
	/**
	 * The new map holds a single STOP and is keyed by its provisional address, so it sorts after
	 * all ROM maps.
	 */
	public static GameTileMap addTileMap(Saga2 rom) {
		GameTileMap tilemap = new GameTileMap(rom);
		rom.getTileMaps().put(tilemap.address(), tilemap);
		return tilemap;
	}
	
	public static boolean removeTileMap(Saga2 rom, GameTileMap tilemap) {
		Map<Integer, GameTileMap> tilemaps = rom.getTileMaps();
		// The last remaining map can never be removed.
		if (tilemaps.size() <= 1) return false;
		
		for (Integer address : tilemaps.keySet()) {
			if (tilemaps.get(address) == tilemap) {
				// Breaking right after the removal stops the keySet iteration before it would go
				// on over a changed map and throw ConcurrentModificationException.
				tilemaps.remove(address);
				break;
			}
		}
		
		GameMap.removeTileMap(rom, tilemap);
		
		return true;
	}
	
	/**
	 * Runs two passes in address order: the first only checks that everything fits, and the second
	 * assigns addresses. Bank 8 is filled from 0, and when a map no longer fits the rest of the
	 * bank the packing moves once to 0x4000. For example, sizes 0x3000, 0x1800 and 0x200 go to
	 * 0x0000, 0x4000 and 0x5800.
	 */
	public static void relocate(Saga2 rom, Relocation relocation) {
		int addr = 0;
		int length = 0x4000;
		List<GameTileMap> tilemaps = getAll(rom);
		for (GameTileMap tilemap : tilemaps) {
			int size = tilemap.size();
			
			// addr doubles as a flag that the packing has already moved to bank 9.
			if (size > length && addr == 0) {
				addr = 0x4000;
				length = 0x4000;
			}
			
			length -= size;
		}
		
		// length turns negative only when the bank-9 maps, or a single map, exceed 0x4000, and it
		// stays negative afterwards.
		if (length < 0) throw new IllegalStateException("not enough space");
		
		addr = 0;
		length = 0x4000;
		int section = 0;
		for (GameTileMap tilemap : tilemaps) {
			int size = tilemap.size();
			
			// Once in bank 9, later maps never return to bank 8, even where a smaller map would
			// still fit in bank 8's leftover space.
			if (size > length && section == 0) {
				++section;
				addr = 0x4000;
				length = 0x4000;
			}
			
			if (addr != tilemap.address) {
				// Prints only when a map's new encoded address differs from its current one.
				System.out.println("Moved map: "+Integer.toHexString(tilemap.address)+" -> "+Integer.toHexString(addr));
			}
			
			relocation.relocate(tilemap, addr);
			
			addr += size;
			length -= size;
		}
	}
	
	/**
	 * Appends a message and returns false when the packed size from getSize exceeds getMaxSize.
	 */
	public static boolean saveCheck(Saga2 rom, List<String> messages) {
		boolean okay = true;
		
		if (getSize(rom) > getMaxSize(rom)) {
			messages.add("Tile map data is too large!");
			okay = false;
		}
		
		return okay;
	}
	
	/**
	 * Writes each map at its own address, then zero-fills each bank from the end of its highest
	 * map to 0x4000. A bank with no maps is cleared from 0, and the trailing zeros are the
	 * lone-STOP padding that findAt skips. Maps are visited unsorted; taking the maxima makes the
	 * order irrelevant.
	 */
	public static void saveAll(Saga2 rom) {
		int maxBank8 = 0;
		int maxBank9 = 0;
		for (GameTileMap tilemap : rom.getTileMaps().values()) {
			tilemap.save(rom);
			
			int address = tilemap.address+tilemap.size();
			if (address >= 0x4000) {
				maxBank9 = Math.max(maxBank9, address-0x4000);
			} else {
				maxBank8 = Math.max(maxBank8, address);
			}
		}
		
		for (int address = maxBank8; address < 0x4000; ++address) {
			rom.writeByte(8, address, 0);
		}
		for (int address = maxBank9; address < 0x4000; ++address) {
			rom.writeByte(9, address, 0);
		}
	}
	
	/**
	 * Packs maps in address order the way relocate does, moving to bank 9 once, and counts bank 8
	 * left behind as a full 0x4000. Example: 0x3F00 then a 0x200 map gives 0x4200.
	 */
	public static int getSize(Saga2 rom) {
		int size = 0;
		int sections = 0;
		for (GameTileMap tilemap : getAll(rom)) {
			int next = tilemap.size();
			
			if (size+next > 0x4000 && sections == 0) {
				++sections;
				size = 0;
			}
			
			size += next;
		}
		// Once sections is 1, size holds only bank 9's usage, and bank 8 is counted as a full
		// 0x4000.
		return size+sections*0x4000;
	}
	
	/**
	 * Two banks of 0x4000; the rom argument is not read.
	 */
	public static int getMaxSize(@SuppressWarnings("unused") Saga2 rom) {
		return 0x8000;
	}
	
	public static int getX(int packed_xy) {
		// Packed coordinates put x in bits 0-5 and y in bits 6-11, indexing a 64x64 array; x=5,
		// y=2 packs to 5|128 = 133.
		return packed_xy&0x3f;
	}
	
	public static int getY(int packed_xy) {
		return ((packed_xy>>6)&0x3f);
	}
	
	public static int packXY(int x, int y) {
		// Nothing is masked, so callers must keep x and y within 0..63.
		return x|(y<<6);
	}
	
	public static int packCommand1(int command, int y) {
		// Puts the opcode in the high nibble and y's top 4 bits in the low nibble; SET_SINGLE with
		// y=45 (101101b) gives 0x1B.
		return (command<<4)|(y>>2);
	}
	
	public static int packCommand2(int x, int y) {
		// Puts x in bits 0-5 and y's low 2 bits in bits 6-7; x=5, y=45 gives 0x45, and getY
		// rebuilds 44|1 = 45 from 0x1B and 0x45.
		return 0xff&(x|(y<<6));
	}
	
	/**
	 * Byte 0 holds the opcode and y's high bits, and byte 1 holds y's low bits and x. Draw
	 * commands put tile1 in the low 6 bits of byte 2 and, when either top bit of byte 2 is set,
	 * tile2 in byte 3.
	 */
	public static class Command {
		public boolean isStop() {
			if (getCommand() == COMMAND_STOP) return true;
			return false;
		}
		
		private int save(Saga2 rom, int bank, int addr) {
			// Writes only size() bytes, and GameTileMap.save uses the returned value as the next
			// write address.
			return rom.write(bank, addr, data, size());
		}
		
		public int size() {
			// Length depends on the opcode and, for draw commands, on byte 2's flag bits: a LINE
			// whose byte 2 is 0xC3 takes 4 bytes, and one whose byte 2 is 0x03 takes 3.
			switch (getCommand()) {
			case COMMAND_STOP: return 1;
			case COMMAND_SET_SINGLE: return 3;
			case COMMAND_SET_COORDS:
			case COMMAND_CLEAR:
			case COMMAND_FLOOD:
			case COMMAND_CONDITION: return 2;
			case COMMAND_DRAW_RECTANGLE_OUTLINE:
			case COMMAND_DRAW_RECTANGLE_FILLED:
			case COMMAND_DRAW_CIRCLE:
			case COMMAND_DRAW_LINE:
			case COMMAND_CONTINUE_LINE: return 2+getTilePairLength();
			default: throw new IllegalStateException();
			}
		}
		
		/**
		 * Drawing commands start at the current point set by SET_COORDS, while CONTINUE_LINE
		 * starts at the end of the previous line; CONDITION changes nothing here.
		 */
		public void apply(Instance inst) {
			switch (getCommand()) {
			case COMMAND_STOP: break;
			// The 12-bit packed position is used directly as the canvas index.
			case COMMAND_SET_SINGLE: inst.drawTile(getPackedXY(), data.get(2)&0x3f); break;
			case COMMAND_SET_COORDS: inst.setCoordinates(getX(), getY()); break;
			case COMMAND_DRAW_RECTANGLE_OUTLINE: inst.drawRectangleOutline(inst.getCurrentX(), inst.getCurrentY(), getX(), getY(), getTile1(), getTile2()); break;
			case COMMAND_DRAW_RECTANGLE_FILLED: inst.drawRectangleFilled(inst.getCurrentX(), inst.getCurrentY(), getX(), getY(), getTile1(), getTile2()); break;
			case COMMAND_DRAW_CIRCLE: inst.drawCircle(inst.getCurrentX(), inst.getCurrentY(), getX(), getY(), getTile1()); break;
			case COMMAND_DRAW_LINE: inst.drawLine(inst.getCurrentX(), inst.getCurrentY(), getX(), getY(), getTile1(), getTile2()); break;
			// CLEAR reuses the x and y fields as two tiles, so x=1, y=2 checkerboards the whole
			// map starting with 1 at the top-left cell.
			case COMMAND_CLEAR: inst.drawRectangleFilled(0,0,63,63, getX(), getY()); break;
			case COMMAND_FLOOD: inst.drawFlood(inst.getCurrentX(), inst.getCurrentY(), getX()); break;
			case COMMAND_CONTINUE_LINE: inst.drawLine(inst.getLineX(), inst.getLineY(), getX(), getY(), getTile1(), getTile2()); break;
			case COMMAND_CONDITION: break;
			default: throw new IllegalStateException();
			}
		}
		
		@Override
		public String toString() {
			// In this text, p stands for the current point and l for the last line end; a second
			// tile is shown only when it differs from the first.
			switch (getCommand()) {
			case COMMAND_STOP: return "STOP";
			case COMMAND_SET_SINGLE: return String.format("TILE(%d,%d)=%d", getX(), getY(), data.get(2)&0x3f);
			case COMMAND_SET_COORDS: return String.format("p=%d,%d", getX(), getY());
			case COMMAND_DRAW_RECTANGLE_OUTLINE: {
				int tile1 = getTile1();
				int tile2 = getTile2();
				return (tile1 == tile2) ? String.format("RECT_OUT(p,%d,%d)=%d", getX(), getY(), tile1)
						: String.format("RECT_OUT(p,%d,%d)=%d,%d", getX(), getY(), tile1, tile2);
			}
			case COMMAND_DRAW_RECTANGLE_FILLED: {
				int tile1 = getTile1();
				int tile2 = getTile2();
				return (tile1 == tile2) ? String.format("RECT_FILL(p,%d,%d)=%d", getX(), getY(), tile1)
						: String.format("RECT_FILL(p,%d,%d)=%d,%d", getX(), getY(), tile1, tile2);
			}
			case COMMAND_DRAW_CIRCLE: return String.format("CIRCLE(p,%d,%d)=%d", getX(), getY(), getTile1());
			case COMMAND_DRAW_LINE: {
				int x = getX();
				int y = getY();
				int tile1 = getTile1();
				int tile2 = getTile2();
				return (tile1 == tile2) ? String.format("l=LINE(p,%d,%d)=%d", x, y, tile1)
						: String.format("l=LINE(p,%d,%d)=%d,%d", x, y, tile1, tile2);
			}
			case COMMAND_CLEAR: {
				int tile1 = getX();
				int tile2 = getY();
				return (tile1 == tile2) ? String.format("CLEAR()=%d", tile1)
						: String.format("CLEAR()=%d,%d", tile1, tile2);
			}
			case COMMAND_FLOOD: return String.format("FLOOD(p)=%d", getX());
			case COMMAND_CONTINUE_LINE: {
				int x = getX();
				int y = getY();
				int tile1 = getTile1();
				int tile2 = getTile2();
				return (tile1 == tile2) ? String.format("l=LINE(l,%d,%d)=%d", x, y, tile1)
						: String.format("l=LINE(l,%d,%d)=%d,%d", x, y, tile1, tile2);
			}
			// Shows the variable number with its min and max nibbles.
			case COMMAND_CONDITION: return String.format("CONDITION %d <= var%d <= %d", getVarMin(), getVar(), getVarMax());
			default: throw new IllegalStateException();
			}
		}
		
		private Command(Saga2 rom, int bank, int addr) {
			// Always reads 4 bytes, the longest form, because the length is only known after
			// decoding bytes 0 and 2; size, apply and save ignore the extra bytes.
			data = ByteBuffer.allocate(4);
			rom.read(bank, addr, data, 4);
		}
		
		private Command(byte[] command) {
			// The array length matches the encoded length built by the create methods.
			data = ByteBuffer.wrap(command);
		}
		
		private int getCommand() {
			// Masking before the shift keeps sign extension out, so the result is 0..15.
			return (0xff&data.get(0))>>4;
		}
		
		private int getX() {
			return data.get(1)&0x3f;
		}
		
		private int getY() {
			// Rebuilds y from byte 0's low nibble (bits 2-5) and byte 1's top two bits (bits 0-1).
			return ((data.get(0)<<2)&0x3c)|((data.get(1)>>6) & 0x03);
		}
		
		private int getPackedXY() {
			int command = 0xff&data.get(0);
			int packed = 0xff&data.get(1);
			// Equals packXY(getX(), getY()): byte 1 already holds x and y's low bits, and byte 0's
			// nibble shifted by 8 supplies y's high bits.
			return packed|((command<<8)&0x0f00);
		}
		
		private int getTile1() {
			return data.get(2)&0x3f;
		}
		
		private int getTile2() {
			int tile1 = data.get(2);
			// When no pair flag is set, tile2 equals tile1, so single-tile commands draw one
			// uniform tile.
			if ((tile1&0xc0) != 0) return 0xff&data.get(3);
			return tile1&0x3f;
		}
		
		private int getVar() {
			return data.get(0)&0xf;
		}
		
		private int getVarMin() {
			return (data.get(1)>>4)&0xf;
		}
		
		private int getVarMax() {
			return data.get(1)&0xf;
		}
		
		private int getTilePairLength() {
			return (data.get(2)&0xc0) == 0 ? 1 : 2;
		}
		
		private ByteBuffer data;
	}
	
	/**
	 * A 64x64 drawing surface belonging to its enclosing map, with a current point and the end
	 * point of the last line drawn.
	 */
	public class Instance {
		public void reset() {
			current_x = 0;
			current_y = 0;
			line_x = 0;
			line_y = 0;
			Arrays.fill(tilemap, (byte)0);
		}
		
		/**
		 * Same as reset, except the cells are filled with 0xFF instead of 0.
		 */
		public void resetTransparent() {
			current_x = 0;
			current_y = 0;
			line_x = 0;
			line_y = 0;
			Arrays.fill(tilemap, (byte)-1);
		}
		
		public void copyAllCoordinates(Instance other) {
			// Copies only the four coordinates; the tile cells are left unchanged.
			current_x = other.current_x;
			current_y = other.current_y;
			line_x = other.line_x;
			line_y = other.line_y;
		}
		
		public int getCurrentX() { return current_x; }
		public int getCurrentY() { return current_y; }
		public int getLineX() { return line_x; }
		public int getLineY() { return line_y; }
		
		public void setCoordinates(int x, int y) {
			current_x = x;
			current_y = y;
		}
		
		public void drawTile(int packedXY, int tile) {
			// The only bounds check is the array's own; packedXY must be below 0x1000.
			tilemap[packedXY] = (byte)tile;
		}
		
		public byte getTile(int packedXY) {
			return tilemap[packedXY];
		}
		
		/**
		 * Walks the border along the top row to xmax, down the right column, back along the bottom
		 * row and up the left column, swapping tiles after each cell. Each corner is rewritten
		 * with the same tile it already holds. A 3x3 with tiles A,B gives A B A on every side and
		 * returns at the start corner.
		 */
		public void drawRectangleOutline(int x1, int y1, int x2, int y2, int tile1, int tile2) {
			int xmin = Math.min(x1, x2);
			int xmax = Math.max(x1, x2);
			int ymin = Math.min(y1, y2);
			int ymax = Math.max(y1, y2);
			
			for (int x = xmin; true; ++x) {
				tilemap[packXY(x, ymin)] = (byte)tile1;
				if (x == xmax) {
					for (int y = ymin; true; ++y) {
						tilemap[packXY(xmax, y)] = (byte)tile1;
						if (y == ymax) {
							for (x = xmax; true; --x) {
								tilemap[packXY(x, ymax)] = (byte)tile1;
								if (x == xmin) {
									for (y = ymax; true; --y) {
										tilemap[packXY(xmin, y)] = (byte)tile1;
										if (y == ymin) return;
										int temp = tile1;
										tile1 = tile2;
										tile2 = temp;
									}
								}
								int temp = tile1;
								tile1 = tile2;
								tile2 = temp;
							}
						}
						int temp = tile1;
						tile1 = tile2;
						tile2 = temp;
					}
				}
				int temp = tile1;
				tile1 = tile2;
				tile2 = temp;
			}
		}
		
		/**
		 * Alternates tiles along each row and swaps the starting tile per row, so a 2x2 with A,B
		 * gives A B over B A.
		 */
		public void drawRectangleFilled(int x1, int y1, int x2, int y2, int tile1, int tile2) {
			int xmin = Math.min(x1, x2);
			int xmax = Math.max(x1, x2);
			int ymin = Math.min(y1, y2);
			int ymax = Math.max(y1, y2);
			
			int rowtile1 = tile1;
			int rowtile2 = tile2;
			for (int y = ymin; y <= ymax; ++y) {
				tile1 = rowtile1;
				tile2 = rowtile2;
				for (int x = xmin; x <= xmax; ++x) {
					tilemap[packXY(x, y)] = (byte)tile1;
					int temp = tile1;
					tile1 = tile2;
					tile2 = temp;
				}
				int temp = rowtile1;
				rowtile1 = rowtile2;
				rowtile2 = temp;
			}
		}
		
		/**
		 * The radius is the Manhattan distance from the centre (x1,y1) to (x2,y2). For radii 1-7,
		 * each table pair (c,b) is plotted at four quarter-turns; radius 1 gives the four
		 * neighbours of the centre. Other radii step dx and dy in 8.8 fixed point for 8r+1
		 * iterations.
		 */
		public void drawCircle(int x1, int y1, int x2, int y2, int tile) {
			int x = x2;
			int y = y2;
			int dx = x-x1;
			int dy = y-y1;
			int r = Math.abs(dx)+Math.abs(dy);
			
			if (r >= 1 && r <= 7) {
				final int[][] circle_table_c = {
						{1},
						{2,2,1},
						{3,3,2,1},
						{4,4,4,3,2,1},
						{5,5,5,4,3,2,1},
						{6,6,6,5,5,4,3,2,1},
						{7,7,7,6,6,5,4,3,2,1},
				};
				
				final int[][] circle_table_b = {
						{0},
						{0,1,2},
						{0,1,2,3},
						{0,1,2,3,4,4},
						{0,1,2,3,4,5,5},
						{0,1,2,3,4,5,5,6,6},
						{0,1,2,3,4,5,6,6,7,7},
				};
				
				r -= 1;
				for (int i = 0; i < circle_table_c[r].length; ++i) {
					int c = circle_table_c[r][i];
					int b = circle_table_b[r][i];
					// storeSafe drops points outside the 64x64 grid, so circles near an edge are
					// clipped rather than wrapped.
					storeSafe(tile, x1+c, y1+b);
					storeSafe(tile, x1+b, y1-c);
					storeSafe(tile, x1-c, y1-b);
					storeSafe(tile, x1-b, y1+c);
				}
			} else {
				// With r of 0 the steps use -1 instead of dividing, and the single iteration
				// stores the cell at x1-1, since -1>>8 is -1.
				final int n = r*8+1;
				dx <<= 8;
				dy <<= 8;
				
				for (int i = 0; i < n; ++i) {
					dx += r == 0 ? -1 : dy/r;
					dy -= r == 0 ? -1 : dx/r;
					storeSafe(tile, x1+(dx>>8), y1+(dy>>8));
				}
			}
		}
		
		/**
		 * Records the end point first so that a following CONTINUE_LINE starts there. dx1/dy1 is
		 * the diagonal step and dx2/dy2 the straight step along the major axis. From (0,0) to
		 * (4,2) the counter starts at 2 and plots (0,0), (1,0), (2,1), (3,1), (4,2), alternating
		 * tiles.
		 */
		public void drawLine(int x1, int y1, int x2, int y2, int tile1, int tile2) {
			line_x = x2;
			line_y = y2;
			
			int dx = x2-x1;
			int dy = y2-y1;
			int dx1 = 1;
			int dy1 = 1;
			int dx2 = 1;
			int dy2 = 1;
			if (dx < 0) {
				dx = -dx;
				dx1 = -1;
				dx2 = -1;
			}
			if (dy < 0) {
				dy = -dy;
				dy1 = -1;
				dy2 = -1;
			}
			if (dx < dy) {
				int temp = dx;
				dx = dy;
				dy = temp;
				dx2 = 0;
			} else {
				dy2 = 0;
			}
			
			int counter = Math.max(dx/2, 1);
			while (true) {
				tilemap[packXY(x1, y1)] = (byte)tile1;
				int temp = tile1;
				tile1 = tile2;
				tile2 = temp;
				
				// The test follows the write, so the end cell is always drawn and a zero-length
				// line draws one cell.
				if (x1 == x2 && y1 == y2) return;
				
				counter += dy;
				if (counter > dx) {
					x1 += dx1;
					y1 += dy1;
					counter -= dx;
				} else {
					x1 += dx2;
					y1 += dy2;
				}
			}
		}
		
		/**
		 * Fills the horizontal run of the start value on row y, then on each row toward larger y
		 * and then toward smaller y, stopping in each direction at the first row whose cell in
		 * column x differs. Regions that leave column x are not reached.
		 */
		public void drawFlood(int x, int y, int tile) {
			int y1 = y;
			int start = 0xff&tilemap[packXY(x, y)];
			while (y < 64) {
				int current = 0xff&tilemap[packXY(x, y)];
				if (current != start) break;
				
				floodX(x, y, start, tile);
				y += 1;
			}
			
			// Row y1 was already filled by the first pass, so the second pass starts one row lower
			// in y.
			y = y1-1;
			while (y >= 0) {
				int current = 0xff&tilemap[packXY(x, y)];
				if (current != start) break;
				
				floodX(x, y, start, tile);
				y -= 1;
			}
		}
		
		private void storeSafe(int tile, int x, int y) {
			if (x >= 0 && x < 64 && y >= 0 && y < 64) {
				tilemap[packXY(x, y)] = (byte)tile;
			}
		}
		
		/**
		 * Fills from x toward larger x, then from x-1 toward smaller x, because cell x was already
		 * overwritten and no longer matches start.
		 */
		private void floodX(int x, int y, int start, int tile) {
			int x1 = x;
			while (x < 64) {
				int offset = packXY(x, y);
				int current = 0xff&tilemap[offset];
				if (current != start) break;
				
				tilemap[offset] = (byte)tile;
				x += 1;
			}
			
			x = x1-1;
			while (x >= 0) {
				int offset = packXY(x, y);
				int current = 0xff&tilemap[offset];
				if (current != start) break;
				
				tilemap[offset] = (byte)tile;
				x -= 1;
			}
		}
		
		/**
		 * 64x64 bytes indexed by packXY.
		 */
		private byte[] tilemap = new byte[0x1000];
		private int current_x;
		private int current_y;
		private int line_x;
		private int line_y;
	}
	
	/**
	 * Wraps the map's command list, which for maps decoded or created here ends with a STOP.
	 */
	public CommandListModel commands;
	
	public int address() { return address; }
	public void setAddress(int addr) { address = addr; }
	
	/**
	 * Sums the encoded lengths, including the STOP: SET_COORDS (2) plus a two-tile LINE (4) plus
	 * STOP (1) gives 7.
	 */
	public int size() {
		int size = 0;
		for (Command command : commands.commands) {
			size += command.size();
		}
		return size;
	}
	
	// -------- Command creation --------
	
	public Command createSetSingle(int x, int y, int tile) {
		// The whole tile byte is stored, but apply and toString read only its low 6 bits.
		byte command1 = (byte)packCommand1(COMMAND_SET_SINGLE, y);
		byte command2 = (byte)packCommand2(x, y);
		byte command3 = (byte)tile;
		byte[] command = new byte[] {command1, command2, command3};
		return new Command(command);
	}
	
	public Command createClear(int tile1, int tile2) {
		// CLEAR stores tile1 in the x field and tile2 in the y field, so both must be 0..63.
		byte command1 = (byte)packCommand1(COMMAND_CLEAR, tile2);
		byte command2 = (byte)packCommand2(tile1, tile2);
		byte[] command = new byte[] {command1, command2};
		return new Command(command);
	}
	
	public Command createFlood(int tile) {
		// The tile goes in the x field and y is zero.
		byte command1 = (byte)packCommand1(COMMAND_FLOOD, 0);
		byte command2 = (byte)packCommand2(tile, 0);
		byte[] command = new byte[] {command1, command2};
		return new Command(command);
	}
	
	public Command createSetCoords(int x, int y) {
		byte command1 = (byte)packCommand1(COMMAND_SET_COORDS, y);
		byte command2 = (byte)packCommand2(x, y);
		byte[] command = new byte[] {command1, command2};
		return new Command(command);
	}
	
	public Command createLine(int x, int y, int tile1, int tile2) {
		byte command1 = (byte)packCommand1(COMMAND_DRAW_LINE, y);
		byte command2 = (byte)packCommand2(x, y);
		
		// Equal tiles use the 3-byte form; otherwise both flag bits are set in byte 2 and tile2
		// goes in byte 3, so tiles 5 and 9 encode as 0xC5, 0x09.
		if (tile1 == tile2) {
			byte command3 = (byte)tile1;
			byte[] command = new byte[] {command1, command2, command3};
			return new Command(command);
		}
		
		byte command3 = (byte)(tile1|0xc0);
		byte command4 = (byte)tile2;
		byte[] command = new byte[] {command1, command2, command3, command4};
		return new Command(command);
	}
	
	public Command createLineContinue(int x, int y, int tile1, int tile2) {
		byte command1 = (byte)packCommand1(COMMAND_CONTINUE_LINE, y);
		byte command2 = (byte)packCommand2(x, y);
		
		if (tile1 == tile2) {
			byte command3 = (byte)tile1;
			byte[] command = new byte[] {command1, command2, command3};
			return new Command(command);
		}
		
		byte command3 = (byte)(tile1|0xc0);
		byte command4 = (byte)tile2;
		byte[] command = new byte[] {command1, command2, command3, command4};
		return new Command(command);
	}
	
	public Command createRectangleOutline(int x, int y, int tile1, int tile2) {
		byte command1 = (byte)packCommand1(COMMAND_DRAW_RECTANGLE_OUTLINE, y);
		byte command2 = (byte)packCommand2(x, y);
		
		if (tile1 == tile2) {
			byte command3 = (byte)tile1;
			byte[] command = new byte[] {command1, command2, command3};
			return new Command(command);
		}
		
		byte command3 = (byte)(tile1|0xc0);
		byte command4 = (byte)tile2;
		byte[] command = new byte[] {command1, command2, command3, command4};
		return new Command(command);
	}
	
	public Command createRectangleFilled(int x, int y, int tile1, int tile2) {
		byte command1 = (byte)packCommand1(COMMAND_DRAW_RECTANGLE_FILLED, y);
		byte command2 = (byte)packCommand2(x, y);
		
		if (tile1 == tile2) {
			byte command3 = (byte)tile1;
			byte[] command = new byte[] {command1, command2, command3};
			return new Command(command);
		}
		
		byte command3 = (byte)(tile1|0xc0);
		byte command4 = (byte)tile2;
		byte[] command = new byte[] {command1, command2, command3, command4};
		return new Command(command);
	}
	
	public Command createCircle(int x, int y, int tile1) {
		byte command1 = (byte)packCommand1(COMMAND_DRAW_CIRCLE, y);
		byte command2 = (byte)packCommand2(x, y);
		
		// tile1 must stay below 0x40, because a set top bit would make size() count a fourth byte
		// that this array lacks.
		byte command3 = (byte)tile1;
		byte[] command = new byte[] {command1, command2, command3};
		return new Command(command);
	}
	
	public Command createCondition(int var, int min, int max) {
		// Builds the bytes directly: opcode 0xA in the high nibble, var in the low nibble, then
		// min and max as the two nibbles of byte 1; each must be 0..15.
		byte command1 = (byte)(0xa0|var);
		byte command2 = (byte)((min << 4) | max);
		byte[] command = new byte[] {command1, command2};
		return new Command(command);
	}
	
	public Command createStop() {
		// A single zero byte.
		byte command1 = (byte)packCommand1(COMMAND_STOP, 0);
		byte[] command = new byte[] {command1};
		return new Command(command);
	}
	
	// ----------------------------------------------------------------
	
	public int getNumber() { return number; }
	
	/**
	 * Splits the encoded address into bank and offset, then writes the commands back to back, each
	 * write returning the next offset.
	 */
	private void save(Saga2 rom) {
		int bank = 8;
		int addr = address;
		if ((addr&0x4000) != 0) {
			bank = 9;
			addr -= 0x4000;
		}
		
		for (Command command : commands.commands) {
			addr = command.save(rom, bank, addr);
		}
	}
	
	/**
	 * Reads commands with no end bound until the first STOP, which is kept in the list; number
	 * stays -1 until findAll assigns one.
	 */
	private GameTileMap(Saga2 rom, int addr) {
		this.address = addr;
		
		int bank = 8;
		if ((addr & 0x4000) != 0) {
			bank = 9;
			addr -= 0x4000;
		}

		List<Command> commandList = new ArrayList<Command>(30);
		Command command;
		do {
			command = new Command(rom, bank, addr);
			addr += command.size();
			commandList.add(command);
		} while (!command.isStop());
		
		commands = new CommandListModel(commandList);
	}
	
	private GameTileMap(Saga2 rom) {
		number = rom.getTileMapNumber();
		// 65536 plus the number lies above both banks' encoded range, so it cannot collide with
		// the key of a ROM map.
		address = 65536+number;
		List<Command> commandList = new ArrayList<Command>();
		commandList.add(createStop());
		commands = new CommandListModel(commandList);
	}
	
	/**
	 * -1 marks a map that has not been numbered yet.
	 */
	private int number = -1;
}
