/*
 * Draws a read-only picture of a map's 64 by 64 tile grid at 16 pixels per tile, inside a scroll
 * pane. It rebuilds a tile map instance by replaying every command of either the map's own tile
 * map or an override, and paints each cell with tile graphics it keeps for the current map.
 */
package quavonex.editor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import quavonex.editor.drawing.TileGraphics;
import quavonex.model.GameMap;
import quavonex.model.GameTileMap;

public class MapPreview
extends JComponent
implements Scrollable
{
	public MapPreview(FrameCounter frame)
	{
		setDoubleBuffered(true);
					
		tiles = new TileGraphics(frame);
		
		// The full grid: 64 tiles of 16 pixels each way gives 1024 by 1024 pixels, used as
		// minimum, preferred and maximum size.
		dimension = new Dimension(64 * 16, 64 * 16);
		// The viewport shows 10 by 9 tiles, 160 by 144 pixels.
		scrolldimension = new Dimension(10 * 16, 9 * 16);
	}
	
	public Dimension getMinimumSize() { return dimension; }
	public Dimension getPreferredSize() { return dimension; }		
	public Dimension getMaximumSize() { return dimension; }
	public Dimension getPreferredScrollableViewportSize()
	{ return scrolldimension; }

	/**
	 * Scrolling by one unit moves one 16 pixel tile in either direction.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect,
										  int           orientation,
										  int           direction)
	{ return 16; }
	
	/**
	 * A block scroll moves one viewport width or height.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect,
										   int           orientation,
										   int           direction)
	{
		switch(orientation) {
		case SwingConstants.HORIZONTAL: return 10 * 16;
		case SwingConstants.VERTICAL: return 9 * 16;
		default: return 16;
		}
	}
	
	public boolean getScrollableTracksViewportWidth() { return false; }
	public boolean getScrollableTracksViewportHeight() { return false; }
	
	public void paint(Graphics g)
	{
		if(map != null) {
			for(int y = 0; y < 64; ++y) {
				for(int x = 0; x < 64; ++x) {
					// packXY turns the cell into the instance's tile index, and the tile is drawn
					// at its pixel position, e.g. cell (3, 2) at (48, 32).
					int index = GameTileMap.packXY(x, y);
					int tile = inst.getTile(index);
					tiles.drawTile(g, tile, 16 * x, 16 * y);
				}
			}
		}
	}
	
	/**
	 * With a non-null map, refresh_map rebuilds inst, so paint never sees a map without an
	 * instance.
	 */
	public void setMap(GameMap map)
	{
		this.map = map;
		
		if(map == null) {
			inst = null;
		}

		tiles.setMap(map);
		refresh_map();
	}

	public void setTileMapOverride(GameTileMap tilemap)
	{
		// A null override returns to the map's own tile map.
		tilemap_override = tilemap;
		refresh_map();
	}
	
	public void refresh()
	{
		tiles.refresh();
		refresh_map();
	}
	
	private void refresh_map()
	{		
		if(map != null) {
			GameTileMap tilemap;
			
			if(tilemap_override == null) {
				tilemap = map.getTileMap();
			}
			else {
				tilemap = tilemap_override;
			}
			
			// A fresh instance is built each time and every command is replayed in order, so the
			// picture always follows the full command list.
			inst = tilemap.new Instance();
			
			for(int command = 0; command < tilemap.commands.getSize(); ++command) {
				tilemap.commands.getElementAt(command).apply(inst);
			}
		}
		
		repaint();
	}
	
	private final Dimension dimension;
	private final Dimension scrolldimension;
	
	private GameMap map = null;
	private GameTileMap tilemap_override = null;
	private GameTileMap.Instance inst = null;
	private TileGraphics tiles;
}
