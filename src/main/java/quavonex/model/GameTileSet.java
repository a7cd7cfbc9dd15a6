package quavonex.model;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * GameTileSet
 * 
 * A set of 32 tiles, each with a sprite number and an info byte,
 * stored in ROM bank 7.
 * 
 * The base palette is dark gray, white, light gray and black; the
 * other palettes blend it with yellow, green, blue and orange.
 */
public class GameTileSet
{
	/**
	 * 64 sets of 32 bytes fill 0x800 bytes, so the info tables from 0x3000 end exactly where the
	 * sprite tables at 0x3800 begin.
	 */
	public static final int COUNT = 0x40;
	public static final int TILE_COUNT = 32;
	public static final int TRIGGER_TILE_OFFSET = 3;
	public static final int TILE_BANK = 2;
	public static final int TILESET_BANK = 7;
	private static final int INFO_ADDRESS = 0x3000;
	private static final int TILESET_ADDRESS = 0x3800;
	
	/**
	 * Caches each set on the ROM so edits persist until saveAll, which writes only sets that were
	 * loaded.
	 */
	public static GameTileSet get(Saga2 rom, int index)
	{
		Map<Integer,GameTileSet> map = rom.getTileSets();
		GameTileSet ts = map.get(index);
		if (null == ts)
		{
			ts = new GameTileSet(rom, index);
			map.put(index, ts);
		}
		return ts;
	}
	
	public static void saveAll(Saga2 rom)
	{
		for (GameTileSet tileset : rom.getTileSets().values())
		{
			tileset.save(rom);
		}
	}

	/**
	 * Set 3 writes its sprites at 0x3860 and its info at 0x3060.
	 */
	private void save(Saga2 rom)
	{
		rom.write(TILESET_BANK, TILESET_ADDRESS + index*TILE_COUNT, graphics, TILE_COUNT);
		rom.write(TILESET_BANK, INFO_ADDRESS + index*TILE_COUNT, info, TILE_COUNT);
	}
	
	/**
	 * Averages each channel with the tint using integer division. DARK_GRAY (64,64,64) with YELLOW
	 * (255,255,0) gives (159,159,32).
	 */
	public static int[][] createPalette(int[][] original, Color color)
	{
		int[][] newpal = new int[4][3];
		for (int x=0; x<newpal.length; x++)
		{
			newpal[x][0] = (original[x][0] + color.getRed())/2;
			newpal[x][1] = (original[x][1] + color.getGreen())/2;
			newpal[x][2] = (original[x][2] + color.getBlue())/2;
		}
		return newpal;
	}
	
	/**
	 * Alpha is 0 or 1, not 0 to 255; entry 0 becomes transparent.
	 */
	public static int[][] createAlphaPalette(int[][] original)
	{
		int[][] newpal = new int[4][4];
		for (int x=0; x<newpal.length; x++)
		{
			newpal[x][0] = original[x][0];
			newpal[x][1] = original[x][1];
			newpal[x][2] = original[x][2];
			if (x==0)
				newpal[x][3] = 0; // transparent
			else
				newpal[x][3] = 1; // opaque
		}
		return newpal;
	}
	
	/**
	 * Entry 0 is replaced by magenta to mark the see-through colour; the fourth column is left at
	 * 0.
	 */
	public static int[][] createFlatAlphaPalette(int[][] original)
	{
		int[][] newpal = new int[4][4];
		for (int x=0; x<newpal.length; x++)
		{
			if (x==0)
			{
				newpal[x][0] = Color.MAGENTA.getRed();
				newpal[x][1] = Color.MAGENTA.getGreen();
				newpal[x][2] = Color.MAGENTA.getBlue();
			}
			else
			{
				newpal[x][0] = original[x][0];
				newpal[x][1] = original[x][1];
				newpal[x][2] = original[x][2];
			}
		}
		return newpal;
	}
	
	public static final int[][] PALETTE =
	{	{Color.DARK_GRAY.getRed(),  Color.DARK_GRAY.getGreen(),  Color.DARK_GRAY.getBlue()},
		{Color.WHITE.getRed(),      Color.WHITE.getGreen(),      Color.WHITE.getBlue()}, 
		{Color.LIGHT_GRAY.getRed(), Color.LIGHT_GRAY.getGreen(), Color.LIGHT_GRAY.getBlue()}, 
		{Color.BLACK.getRed(),      Color.BLACK.getGreen(),      Color.BLACK.getBlue()}};
	public static final int[][] PALETTE2 = GameTileSet.createPalette(PALETTE, Color.YELLOW);
	public static final int[][] PALETTE3 = GameTileSet.createPalette(PALETTE, Color.GREEN);
	public static final int[][] PALETTE4 = GameTileSet.createPalette(PALETTE, Color.BLUE);
	public static final int[][] PALETTE5 = GameTileSet.createPalette(PALETTE, Color.ORANGE);
	
	private int index;
	private ByteBuffer graphics;
	private ByteBuffer info;
	
	/**
	 * @param tile
	 * @return true if the Tile is a trigger.
	 */
	public boolean isTrigger(int tile)
	{
		// Info 0xC5 is a trigger with index 5, but 0xE5 is not.
		int info = getInfo(tile);
		// top three bits 110 mark a trigger
		if ((info & 0xE0) == 0xC0)
			return true;
		else
			return false;
	}
	
	/**
	 * @param tile
	 * @return the low five bits of the info byte, the index of a trigger
	 */
	public int getTriggerIndex(int tile)
	{
		return 0x1F & getInfo(tile);
	}
	
	/**
	 * @param tile
	 * @return a new Tile object from this set.
	 */
	public Tile getTile(int tile)
	{
		return new Tile(this, tile);
	}
	
	/**
	 * @param tile
	 * @return the number (0-255) of the sprite to use
	 */
	public int getSprite(int tile)
	{
		// Masking maps any tile number to 0 to 31, so tile 33 reads tile 1.
		tile &= 0x1F;
		return 0xFF & graphics.get(tile);
	}
	
	/**
	 * Unlike getSprite, the tile number is not masked here and must be 0 to 31.
	 */
	public void setSprite(int tile, int number)
	{
		graphics.put(tile, (byte)number);
	}
	
	/**
	 * @param tile
	 * @return the info byte of the tile
	 */
	public int getInfo(int tile)
	{
		tile &= 0x1F;
		return 0xFF & info.get(tile);
	}
	
	public void setInfo(int tile, int val)
	{
		info.put(tile, (byte)val);
	}
	
	private GameTileSet(Saga2 rom, int index)
	{
		this.index = index;
		graphics = ByteBuffer.allocate(TILE_COUNT);
		info = ByteBuffer.allocate(TILE_COUNT);
		
		rom.read(TILESET_BANK, TILESET_ADDRESS + index*TILE_COUNT, graphics, TILE_COUNT);
		rom.read(TILESET_BANK, INFO_ADDRESS + index*TILE_COUNT, info, TILE_COUNT);
	}
}
