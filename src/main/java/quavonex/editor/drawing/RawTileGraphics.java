/*
 * Decodes 16x16 map tiles, each 0x40 bytes in the tile bank laid out as four 8x8 two-bit tiles,
 * into rasters, and caches all 256 raw tiles for display. The static drawTile methods also render
 * tileset tiles for a given animation frame: tiles 30 and 31 either swap row by row with their
 * partner tile or scroll sideways, depending on the animation speed. An instance keeps one opaque
 * image per tile index and redecodes all of them on setROM or refresh.
 */
package quavonex.editor.drawing;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import quavonex.model.GameTileSet;
import quavonex.model.Saga2;

public class RawTileGraphics {

    // rotates a 16-bit value right by r bits
    private static int rotate16(int x, int r) {
        x = x & 0xFFFF;
        x = x | (x << 16);
        return 0xFFFF & (x >> r);
    }

    public static void drawTile(Saga2 rom, WritableRaster raster,
                                int tile, int x, int y, int[][] palette) {
        // Index 0 with speed 1 matches neither animation case, so the tile is drawn unchanged.
        drawTileImpl(rom, raster, 0, tile, tile, 1, 0, x, y, palette);
    }

    public static void drawTile(Saga2 rom, GameTileSet tileset, WritableRaster raster,
                                int tile, int animation_speed, int frame,
                                int x, int y, int[][] palette) {
        // The partner tile (tile ^ 1) supplies the alternate rows when tile 30 or 31 swaps.
        drawTileImpl(rom, raster, tile, tileset.getSprite(tile),
                 tileset.getSprite(tile ^ 1),
                 animation_speed, frame, x, y, palette);
    }

    private static void drawTileImpl(Saga2 rom, WritableRaster raster,
                                     int index, int tile1, int tile2, 
                                     int animation_speed, int frame,
                                     int x, int y, int[][] palette) {
        // Within a tile, offsets 0x00, 0x10, 0x20 and 0x30 hold the top-left, top-right,
        // bottom-left and bottom-right 8x8 parts.
        int laddr = 0x40 * tile1;
        int raddr = 0x40 * tile2;

        for (int block_y = 0; block_y < 16; block_y += 8) {
            // This loop runs once, because each pass decodes a full 16-pixel row by joining a
            // plane's left byte (high half) and right byte (low half).
            for (int block_x = 0; block_x < 16; block_x += 16) {
                for (int tile_y = 0; tile_y < 8; tile_y++) {
                    int data0_0l = rom.readUnsignedByte(GameTileSet.TILE_BANK, laddr + 0x00);
                    int data0_0r = rom.readUnsignedByte(GameTileSet.TILE_BANK, laddr + 0x10);
                    int data0_1l = rom.readUnsignedByte(GameTileSet.TILE_BANK, raddr + 0x00);
                    int data0_1r = rom.readUnsignedByte(GameTileSet.TILE_BANK, raddr + 0x10);
                    laddr++;
                    raddr++;
                    int data1_0l = rom.readUnsignedByte(GameTileSet.TILE_BANK, laddr + 0x00);
                    int data1_0r = rom.readUnsignedByte(GameTileSet.TILE_BANK, laddr + 0x10);
                    int data1_1l = rom.readUnsignedByte(GameTileSet.TILE_BANK, raddr + 0x00);
                    int data1_1r = rom.readUnsignedByte(GameTileSet.TILE_BANK, raddr + 0x10);
                    laddr++;
                    raddr++;
                    int data0_0 = data0_0r | (data0_0l << 8);
                    int data1_0 = data1_0r | (data1_0l << 8);
                    int data0_1 = data0_1r | (data0_1l << 8);
                    int data1_1 = data1_1r | (data1_1l << 8);
                    if ((index == 31) && (animation_speed > 0)) {
                        // Each row lags by its y, giving a diagonal sweep, and the arithmetic
                        // shift floors negative differences so the pattern stays continuous. For
                        // example, with speed 2 at frame 0x40, top-half row 3 gives 0x3D >> 4 = 3,
                        // times 2 is 6, so that row rotates right by 6 pixels.
                        int offset = (animation_speed * ((frame - block_y - tile_y) >> 4)) & 0x0F;
                        data0_0 = rotate16(data0_0, offset);
                        data1_0 = rotate16(data1_0, offset);
                    } else if (((index & ~1) == 30) && (animation_speed == 0)) {
                        // Every 16 frames, each row switches between this tile and its partner,
                        // with lower rows switching later. At frame 0x10, row 0 shows the partner
                        // while row 5 still shows this tile.
                        int offset = (((frame - block_y - tile_y) >> 4) & 1);
                        if (offset == 1) {
                            data0_0 = data0_1;
                            data1_0 = data1_1;
                        }
                    }
                    data1_0 <<= 1;

                    for (int tile_x = 15; tile_x >= 0; tile_x--) {
                        int pixel = (data0_0 & 1) | (data1_0 & 2);
                        data0_0 >>= 1;
                        data1_0 >>= 1;
                        raster.setPixel(x + block_x + tile_x,
                                        y + block_y + tile_y, palette[pixel]);
                    }
                }
            }
            // The row loop has already advanced 16 bytes through the top half; adding 0x10 more
            // skips the top-right part and lands on the bottom-left at 0x20.
            laddr += 0x10;
            raddr += 0x10;
        }
    }

    public RawTileGraphics() {
        createImages();
    }

    public void setROM(Saga2 rom) {
        this.rom = rom;
        updateImages();
    }

    public void refresh() {
        updateImages();
    }

    public void drawTile(Graphics g, int tile, int x, int y) {
        BufferedImage sprite = tiles[tile];
        g.drawImage(sprite, x, y, null);
    }

    private void createImages() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        GraphicsConfiguration config = device.getDefaultConfiguration();

        tiles = new BufferedImage[0x100];
        for (int tile = 0; tile < 0x100; tile++) {
            tiles[tile] = config.createCompatibleImage(16, 16);
        }
    }

    private void updateImages() {
        if (rom != null) {
            for (int tile = 0; tile < 0x100; tile++) {
                WritableRaster raster = tiles[tile].getRaster();
                drawTile(rom, raster, tile, 0, 0, palette);
            }
        }
    }

    private Saga2 rom = null;
    private BufferedImage[] tiles;
    private int[][] palette = GameTileSet.PALETTE;
}
