/*
 * Decodes 8x8 two-bit-per-pixel font glyphs from the ROM into cached images and draws them by
 * character code. The constructor allocates blank images, and setROM and refresh redecode every
 * glyph in place, so drawGlyph shows real glyphs only once a ROM has been set.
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

public class FontGraphics {
    public FontGraphics() {
        createImages();
    }

    public void setROM(Saga2 rom) {
        this.rom = rom;
        updateImages();
    }

    public void refresh() {
        updateImages();
    }

    /**
     * Codes 0x80 and up use the main set, 0x70 to 0x7F use the extended set, and lower codes draw
     * nothing. For example, 0x83 draws glyphs[3], and 0x75 draws glyphs[0x80 + 0x75 - 0x70] =
     * glyphs[0x85].
     */
    public void drawGlyph(Graphics g, int glyph, int x, int y) {
        BufferedImage image = null;
        if (glyph >= GLYPH_COUNT) {
            image = glyphs[glyph - GLYPH_COUNT];
        } else if (glyph >= (GLYPH_COUNT - EXTENDED_COUNT)){
            // glyphs just below GLYPH_COUNT come from the extended set
            image = glyphs[GLYPH_COUNT + glyph - (GLYPH_COUNT - EXTENDED_COUNT)];
        }
        if (image != null) {
            g.drawImage(image, x, y, null);
        }
    }

    private void createImages() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        GraphicsConfiguration config = device.getDefaultConfiguration();

        glyphs = new BufferedImage[TOTAL_COUNT];
        for (int glyph = 0; glyph < TOTAL_COUNT; glyph++) {
            glyphs[glyph] = config.createCompatibleImage(8, 8);
        }
    }

    /**
     * Main glyphs are read from 0x4800 and extended ones from 0x4700, 16 bytes each; with no ROM
     * set, the images are left unchanged.
     */
    private void updateImages() {
        if (rom != null) {
            for (int glyph = 0; glyph < TOTAL_COUNT; glyph++) {
                WritableRaster raster = glyphs[glyph].getRaster();
                if (glyph < GLYPH_COUNT) {
                    drawTile(rom, raster, GameTileSet.PALETTE, 4,
                             0x4800 + 16 * glyph);
                } else {
                    drawTile(rom, raster, GameTileSet.PALETTE, 4,
                             0x4700 + 16 * (glyph - GLYPH_COUNT));
                }
            }
        }
    }

    /**
     * Addresses in a nonzero bank are given in the 0x4000-based window and rebased here, so 0x4800
     * + 16*3 reads offset 0x0830. Each row is a low and a high bit-plane byte whose lowest bit is
     * the rightmost pixel, which is why the column loop runs right to left.
     */
    private static void drawTile(Saga2 rom, WritableRaster raster,
                                 int[][] palette, int bank, int addr) {
        if (bank > 0) {
            addr -= 0x4000;
        }
        for (int tile_y = 0; tile_y < 8; tile_y++) {
            int data0 = rom.readUnsignedByte(bank, addr++);
            // The one-bit shift aligns the high plane with bit 1 of the colour index.
            int data1 = rom.readUnsignedByte(bank, addr++) << 1;
            for (int tile_x = 7; tile_x >= 0; tile_x--) {
                int pixel = (data0 & 1) | (data1 & 2);
                data0 >>= 1;
                data1 >>= 1;
                raster.setPixel(tile_x, tile_y, palette[pixel]);
            }
        }
    }
    
    private static final int GLYPH_COUNT = 0x80;
    private static final int EXTENDED_COUNT = 0x10;
    private static final int TOTAL_COUNT = GLYPH_COUNT + EXTENDED_COUNT;

    private Saga2 rom;
    private BufferedImage[] glyphs;
}
