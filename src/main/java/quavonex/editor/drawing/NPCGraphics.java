/*
 * Builds animated 16x16 sprites for each NPC of the current map from OAM templates and tile data
 * in the ROM, and draws them shifted by a per-frame offset. Images for both palettes, 256 NPC
 * slots, four facings and two animation frames are allocated once; setMap and refresh redraw the
 * slots up to the map's NPC count. Each sprite is assembled from four 8x8 blocks whose tile
 * number, flips and position come from template entries, and the template's offset is stored so
 * drawNPC can shift the cached image. The highlight palette substitutes a checkerboard when a
 * sprite has no visible pixels.
 */
package quavonex.editor.drawing;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import quavonex.editor.FrameCounter;
import quavonex.model.Facing;
import quavonex.model.GameMap;
import quavonex.model.GameTileSet;
import quavonex.model.NPC;
import quavonex.model.Saga2;

public class NPCGraphics {
    /**
     * The index is the first dimension of the palette and sprite arrays.
     */
    public enum Palette {
        NORMAL(0), HIGHLIGHT(1);
        Palette(int index) {
            this.index = index;
        }
        private int index;
    }
    private static final int PALETTE_COUNT = Palette.values().length;

    public NPCGraphics(FrameCounter frame) {
        this.frame_counter = frame;
        this.palettes = new int[PALETTE_COUNT][][];
        palettes[Palette.NORMAL.index] =
            GameTileSet.createAlphaPalette(GameTileSet.PALETTE);
        palettes[Palette.HIGHLIGHT.index] =
            GameTileSet.createAlphaPalette(GameTileSet.PALETTE4);
        createImages();
    }

    public void refresh() {
        updateImages();
    }

    public void setMap(GameMap map) {
        this.map = map;
        updateImages();
    }

    public void drawNPC(Graphics g, int npc_index, Facing facing, int x, int y,
                        Palette palette) {
        int facing_int = facing.asInt();
        // The animation frame toggles every 16 counter ticks: a counter of 0x25 gives frame 0, and
        // 0x35 gives frame 1.
        int frame = (frame_counter.getFrame() >> 4) & 1;
        BufferedImage sprite =
            sprites[palette.index][npc_index][facing_int][frame];
        // Offsets are kept per NPC, facing and frame but not per palette, so both palettes place
        // the sprite at the same position.
        int dx = offset_x[npc_index][facing_int][frame];
        int dy = offset_y[npc_index][facing_int][frame];
        g.drawImage(sprite, x + dx, y + dy, null);
    }

    private void createImages() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        GraphicsConfiguration config = device.getDefaultConfiguration();

        // Only 256 NPC slots exist, so npc_index passed to drawNPC must be below 0x100.
        sprites = new BufferedImage[PALETTE_COUNT][0x100][4][2];
        for (int palette = 0; palette < palettes.length; palette++) {
            for (int npc = 0; npc < 0x100; npc++) {
                for (int facing = 0; facing < 4; facing++) {
                    for (int frame = 0; frame < 2; frame++) {
                         sprites[palette][npc][facing][frame] =
                            config.createCompatibleImage(16, 16, Transparency.BITMASK);
                    }
                }
            }
        }
        offset_x = new int[0x100][4][2];
        offset_y = new int[0x100][4][2];
    }

    private void updateImages() {
        if (map != null) {
            for (int palette = 0; palette < PALETTE_COUNT; palette++) {
                // Slots at or past the map's NPC count are not redrawn and keep their earlier
                // contents.
                for (int npc = 0; npc < map.getNPCCount(); npc++) {
                    for (int facing = 0; facing < 4; facing++) {
                        for (int frame = 0; frame < 2; frame++) {
                            BufferedImage sprite =
                                sprites[palette][npc][facing][frame];
                            WritableRaster raster =
                                sprite.getRaster();
                            WritableRaster alpha =
                                sprite.getAlphaRaster();
                            updateImage(raster, alpha, palette, npc, facing,
                                        frame);
                        }
                    }
                }
            }
        }
    }

    private void updateImage(WritableRaster raster, WritableRaster alpha,
                             int palette_index, int npc_index, int facing,
                             int frame) {
        boolean drawn = false;
        Saga2 rom = map.getRom();
        int[][] palette = palettes[palette_index];
        NPC npc = map.getNPC(npc_index);
        // Each sprite index selects a run of 16 tile numbers, and the template's tile delta is
        // added to it below.
        int npc_gfx = npc.getSpriteIndex() << 4;
        int oam_template_index = npc.getOAMTemplateIndex();
        int oam_template_bank = 1;
        // Each template spans 0x80 bytes, with 0x20 per facing holding four 8-byte entries for the
        // blocks in the order top-left, top-right, bottom-left, bottom-right; the address steps 8
        // at the end of each block.
        int oam_template_address = 0x80 * oam_template_index + 0x20 * facing;

        for (int block_y = 0; block_y < 16; block_y += 8) {
            for (int block_x = 0; block_x < 16; block_x += 8) {
                int oam_dy, oam_dx, oam_dsprite, oam_attrb;
                // One entry serves both frames. Frame 0 reads bytes 0, 3, 4 and 7 for y offset, x
                // offset, tile delta and attributes, and frame 1 reads bytes 1, 2, 5 and 6 in the
                // same roles.
                if (frame == 0) {
                    oam_dy = rom.readSignedByte(oam_template_bank,
                                    oam_template_address + 0x00);
                    oam_dx = rom.readSignedByte(oam_template_bank,
                                    oam_template_address + 0x03);
                    oam_dsprite = rom.readSignedByte(oam_template_bank,
                                    oam_template_address + 0x04);
                    oam_attrb = rom.readSignedByte(oam_template_bank,
                                    oam_template_address + 0x07);
                } else {
                    oam_dy = rom.readSignedByte(oam_template_bank,
                                    oam_template_address + 0x01);
                    oam_dx = rom.readSignedByte(oam_template_bank,
                                    oam_template_address + 0x02);
                    oam_dsprite = rom.readSignedByte(oam_template_bank,
                                    oam_template_address + 0x05);
                    oam_attrb = rom.readSignedByte(oam_template_bank,
                                    oam_template_address + 0x06);
                }
                // Offsets are recorded only on the normal-palette pass, and each block overwrites
                // them, so the values kept are those of the last, bottom-right entry.
                if (palette_index == 0) {
                    offset_x[npc_index][facing][frame] = oam_dx;
                    offset_y[npc_index][facing][frame] = oam_dy;
                }

                boolean xflip = (oam_attrb & 0x20) != 0;
                boolean yflip = (oam_attrb & 0x40) != 0;
                // For example, sprite index 2 gives 0x20, and a tile delta of 3 makes 0x23, which
                // is block 2, tile 3, read through the map's NPC graphics entry 1. Block 0, or a
                // block past the map's entries other than 7, leaves npc_sprite at -1, and that 8x8
                // area is not written.
                int sprite = npc_gfx + oam_dsprite;
                int sprite_block = sprite / 16;    // 0 based
                int sprite_block_index = sprite % 16;
                int npc_sprite = -1;
                if (sprite_block >= 1 &&
                    sprite_block - 1 < map.getNPCGfxCount()) {
                    npc_sprite = map.getNPCGfx(sprite_block - 1).getGraphic();
                } else if (sprite_block == 7) {
                    // A map entry takes precedence; block 7 falls back to graphic 0x3f only when
                    // the map has no such entry.
                    npc_sprite = 0x3f;
                }

                if (npc_sprite >= 0) {
                    int bank, addr;
                    // Bit 7 selects page (low seven bits | 0x40), which lies in bank 4 at offset
                    // page*0x100 - 0x4000 as in RawNPCGraphics; otherwise bank 3, with page equal
                    // to the graphic. Each page holds 16 tiles of 16 bytes.
                    if ((npc_sprite & 0x80) != 0) {
                        // For example, graphic 0x85 gives page 0x45 and therefore offset 0x0500 in
                        // bank 4.
                        bank = 4;
                        addr = 0x100 * ((npc_sprite & 0x7f) | 0x40) - 0x4000 + 0x10 * sprite_block_index;
                    } else {
                        bank = 3;
                        // For example, graphic 0x12 with tile 3 reads bank 3 at 0x1230.
                        addr = 0x100 * npc_sprite + 0x10 * sprite_block_index;
                    }
                    for (int tile_y = 0; tile_y < 8; tile_y++) {
                        int effective_tile_y = tile_y;
                        // Flips mirror the destination coordinate rather than the decoded bits, so
                        // decoding is the same as for an unflipped tile.
                        if (yflip) {
                            effective_tile_y = 7 - tile_y;
                        }
                        int data0 = rom.readUnsignedByte(bank, addr++);
                        int data1 = rom.readUnsignedByte(bank, addr++) << 1;
                        for (int tile_x = 7; tile_x >= 0; tile_x--) {
                            int effective_tile_x = tile_x;
                            if (xflip) {
                                effective_tile_x = 7 - tile_x;
                            }
                            int pixel = (data0 & 1) | (data1 & 2);
                            data0 >>= 1;
                            data1 >>= 1;
                            // Any nonzero colour index counts as visible; an image made only of
                            // index 0 triggers the placeholder below.
                            if (pixel != 0) {
                                drawn = true;
                            }
                            raster.setPixel(block_x + effective_tile_x,
                                            block_y + effective_tile_y, palette[pixel]);
                        }
                    }
                }

                oam_template_address += 8;
            }
        }

        // Only highlight passes get a placeholder, so a highlighted NPC without visible pixels
        // still shows up, while its normal image stays as decoded.
        if (!drawn && palette_index > 0) {
            placeholder(raster, palette);
        }
    }

    /**
     * Fills all 16x16 pixels with colours 1 and 0 alternating in a checkerboard, starting with
     * colour 1 at the top-left corner.
     */
    private void placeholder(WritableRaster raster, int[][] palette) {
        for (int tile_y = 0; tile_y < 16; tile_y++) {
            for (int tile_x = 0; tile_x < 16; tile_x++) {
                int color = (1 + tile_x + tile_y) % 2;
                raster.setPixel(tile_x, tile_y, palette[color]);
            }
        }
    }

    private GameMap map = null;
    /**
     * Pixel offsets from the template, per NPC, facing and frame, which are added to the draw
     * position.
     */
    private int[][][] offset_x;
    private int[][][] offset_y;
    private BufferedImage[][][][] sprites;
    private FrameCounter frame_counter;
    private int[][][] palettes;
}
