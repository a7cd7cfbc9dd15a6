/*
 * Decodes all 0x47 raw NPC graphics pages of the ROM into four 16x16 frame images each,
 * independent of any map, and draws them either as a strip or one frame at a time. setROM and
 * refresh redecode every image in place; before a ROM is set, the images stay blank.
 */
package quavonex.editor.drawing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import quavonex.model.GameTileSet;
import quavonex.model.Saga2;

public class RawNPCGraphics {

    /**
     * Each page is 0x100 bytes of sixteen 16-byte tiles. Pages from 0x40 up lie past bank 3's
     * 0x4000 bytes and continue at the start of bank 4, so page 0x42, tile 5 reads bank 4 at
     * offset 0x250. x and y pick which 8x8 quarter of the image is filled.
     */
    private static void drawTile(Saga2 rom, WritableRaster raster,
				 int[][] palette, int npc_gfx_index, 
				 int block, int x, int y) {

      int bank = 3;
      int addr = 0x100 * npc_gfx_index + 0x10 * block;
      if( addr>=0x4000 ) {
	addr -= 0x4000;
	bank=4;
      }
      for (int tile_y = 0; tile_y < 8; tile_y++) {
	int data0 = rom.readUnsignedByte(bank, addr++);
	int data1 = rom.readUnsignedByte(bank, addr++) << 1;
	for (int tile_x = 7; tile_x >= 0; tile_x--) {
	  int pixel = (data0 & 1) | (data1 & 2);
	  data0 >>= 1;
	  data1 >>= 1;
	  raster.setPixel(8*x + tile_x, 8*y + tile_y, palette[pixel]);
	}
      }
    
    }

    public RawNPCGraphics() {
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
     * Fills a magenta 0x40 by 0x10 backdrop so transparent pixels stand out, then places the four
     * frames side by side, 0x10 apart.
     */
    public void draw(Graphics g, int npc_graphics_index) {
        g.setColor(Color.MAGENTA);
        g.fillRect(0, 0, 0x40, 0x10);
        for (int i = 0; i < 4; i++) {
            g.drawImage(images[npc_graphics_index][i], 0x10 * i, 0, null);
        }
    }

    public void draw(Graphics g, int npc_graphics_index, int frame, int x, int y) {
        g.drawImage(images[npc_graphics_index][frame], x, y, null);
    }

    private void createImages() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        GraphicsConfiguration config = device.getDefaultConfiguration();

        images = new BufferedImage[0x47][4];
	for( int i=0; i< 0x47; i++ ) {
	  for( int j=0; j<4; j++) {
	    images[i][j] = config.createCompatibleImage(16, 16, Transparency.BITMASK); 
	  }
	}
    }

    private void updateImages() {
        if (rom != null) {
	  for( int i=0; i<0x47; i++ ) {
	    int block = 0;
	    // Tiles are taken four per frame and placed top-left, top-right, bottom-left,
	    // bottom-right, so frame f uses tiles 4f to 4f+3.
	    for( int frame=0; frame<4; frame++ ) {
	      WritableRaster raster = images[i][frame].getRaster();
	      drawTile( rom, raster, palette, i, block++, 0, 0 );
	      drawTile( rom, raster, palette, i, block++, 1, 0 );
	      drawTile( rom, raster, palette, i, block++, 0, 1 );
	      drawTile( rom, raster, palette, i, block++, 1, 1 );
	    }
	  }
	}
    }

    private Saga2 rom = null;
    private BufferedImage[][] images;
    private int[][] palette = GameTileSet.createAlphaPalette(GameTileSet.PALETTE);
}
