/*
 * Caches the 32 tiles of the current tileset in four colour variants with tile overlays, plus 256
 * precomputed frames for each of the two animated tiles, and picks the right image when a map cell
 * is drawn. setMap, setTileSet and refresh rebuild every cached image from the current map's ROM,
 * which requires both a map and a tileset. drawTile classifies a cell as trigger, inside or normal
 * by its bits and the map's trigger data, then draws by the low five bits, taking tiles 30 and 31
 * from the frame counter.
 */
package quavonex.editor.drawing;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import quavonex.editor.FrameCounter;
import quavonex.model.GameMap;
import quavonex.model.GameTileSet;

public class TileGraphics {
    public enum Palette {
        NORMAL(0), INSIDE(1), TRIGGER(2), PARTIAL(3);
        Palette(int index) {
            this.index = index;
        }
        private int index;
    }
    private static final int PALETTE_COUNT = Palette.values().length;

    public TileGraphics(FrameCounter frame) {
        this.frame_counter = frame;
        this.palettes = new int[PALETTE_COUNT][][];
        palettes[Palette.NORMAL.index] = GameTileSet.PALETTE;
        palettes[Palette.INSIDE.index] = GameTileSet.PALETTE5;
        palettes[Palette.TRIGGER.index] = GameTileSet.PALETTE3;
        palettes[Palette.PARTIAL.index] = GameTileSet.PALETTE2;
        createImages();
    }

    public void refresh() {
        // Re-reads the tileset from the map so that changes to the map's tileset are picked up
        // before the rebuild.
        if (map != null) {
            tileset = map.getTileSet();
        }

        updateImages();
    }

    public void setMap(GameMap map) {
        this.map = map;
        if (map != null) {
            setTileSet(map.getTileSet());
        } else {
            setTileSet(null);
        }
    }

    /**
     * This can install a tileset other than the map's own, which stays until the next refresh or
     * setMap.
     */
    public void setTileSet(GameTileSet tileset) {
        this.tileset = tileset;
        updateImages();
    }

    public void drawTile(Graphics g, int tile, int x, int y) {
        // This needs a map to be set. The low five bits give the tile; with, say, three trigger
        // tiles, tiles 3, 4 and 5 take the trigger palette. PARTIAL is never chosen here, only
        // when a caller passes it to the other overload.
        int trigger_index = (tile & 0x1F) - 3;
        Palette palette;
        if (trigger_index >= 0 && trigger_index < map.getTriggerTileCount()) {
            palette = Palette.TRIGGER;
        } else if (tileset.isTrigger(tile)) {
            palette = Palette.TRIGGER;
        } else if ((tile & 0x20) != 0) {
            palette = Palette.INSIDE;
        } else {
            palette = Palette.NORMAL;
        }
        drawTile(g, tile, x, y, palette);
    }

    public void drawTile(Graphics g, int tile, int x, int y, Palette palette) {
        int animation_speed = map.getAnimationSpeed();
        tile = tile & 0x1F;
        BufferedImage sprite;
        // With speed 0, tiles 31 and 30 both swap with their partners. With a positive speed, only
        // tile 31 animates, by scrolling, and tile 30 comes from the static set. A negative speed
        // uses static images for both.
        if (animation_speed >= 0 && tile == 31) {
            // The low eight counter bits index the 256 frames, and wrapping is seamless: 256
            // frames add 16 to the shifted difference, so speed*16 leaves the scroll offset
            // unchanged after masking, and the swap pattern repeats every 32 frames.
            sprite = anim1[palette.index][frame_counter.getFrame() & 0xFF];
        } else if (animation_speed == 0 && tile == 30) {
            sprite = anim2[palette.index][frame_counter.getFrame() & 0xFF];
        } else {
            sprite = tiles[palette.index][tile];
        }
        g.drawImage(sprite, x, y, null);
    }

    private void createImages() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        GraphicsConfiguration config = device.getDefaultConfiguration();

        tiles = new BufferedImage[PALETTE_COUNT][0x20];
        anim1 = new BufferedImage[PALETTE_COUNT][0x100];
        anim2 = new BufferedImage[PALETTE_COUNT][0x100];
        for (int palette = 0; palette < palettes.length; palette++) {
            for (int tile = 0; tile < 0x20; tile++) {
                tiles[palette][tile] = config.createCompatibleImage(16, 16);
            }
            for (int frame = 0; frame < 0x100; frame++) {
                anim1[palette][frame] = config.createCompatibleImage(16, 16);
                anim2[palette][frame] = config.createCompatibleImage(16, 16);
            }
        }
    }

    private void updateImages() {
        if (map != null && tileset != null) {
            int animation_speed = map.getAnimationSpeed();
            for (int palette = 0; palette < PALETTE_COUNT; palette++) {
                for (int tile = 0; tile < 0x20; tile++) {
                    BufferedImage image = tiles[palette][tile];
                    WritableRaster raster = image.getRaster();
                    // Static images are decoded at frame 0; drawTile takes tiles 30 and 31 from
                    // anim1 or anim2 instead whenever the speed makes them animate.
                    RawTileGraphics.drawTile(map.getRom(), tileset, raster, 
                                             tile, animation_speed, 0, 
                                             0, 0, palettes[palette]);
                    Graphics g = image.getGraphics();
                    // The overlay is drawn after the raster is filled so that it sits on top of
                    // the tile pixels, and each Graphics is disposed once used.
                    TileOverlay.draw(g, 0, 0, tileset.getTile(tile)); 
                    g.dispose();
                }
                for (int frame = 0; frame < 0x100; frame++) {
                    BufferedImage image = anim1[palette][frame];
                    WritableRaster raster = image.getRaster();
                    RawTileGraphics.drawTile(map.getRom(), tileset, raster, 
                                             31, animation_speed, frame, 0, 0, 
                                             palettes[palette]);
                    Graphics g = image.getGraphics();
                    TileOverlay.draw(g, 0, 0, tileset.getTile(31)); 
                    g.dispose();

                }
                for (int frame = 0; frame < 0x100; frame++) {
                    BufferedImage image = anim2[palette][frame];
                    WritableRaster raster = image.getRaster();
                    RawTileGraphics.drawTile(map.getRom(), tileset, raster, 
                                             30, animation_speed, frame, 0, 0, 
                                             palettes[palette]);
                    Graphics g = image.getGraphics();
                    TileOverlay.draw(g, 0, 0, tileset.getTile(30)); 
                    g.dispose();
                }
            }
        }
    }

    private GameMap map = null;
    private GameTileSet tileset = null;
    private BufferedImage[][] tiles;
    private BufferedImage[][] anim1, anim2;
    private FrameCounter frame_counter;
    private int[][][] palettes;
}
