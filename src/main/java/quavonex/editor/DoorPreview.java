/*
 * Draws a 160x144 preview of the map tiles around a door, with a red cross on the door's own tile.
 * The tile layout comes from building an instance of the door's map tile map and applying each of
 * its commands in turn. setDoor and onDoorChanged decide whether that instance must be rebuilt or
 * a repaint is enough.
 */
package quavonex.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import quavonex.editor.drawing.TileGraphics;
import quavonex.model.Door;
import quavonex.model.GameMap;
import quavonex.model.GameTileMap;

public class DoorPreview extends JComponent
{
	/* Visible tile range around the door, and horizontal pixel offset of the view. */
	private final int y_min = -4;
	private final int y_max = 4;
	private final int x_inset = 8;
	private final int x_min = -5;
	private final int x_max = 5;

	public DoorPreview(FrameCounter frame)
	{
		this.setDoubleBuffered(true);
		this.tiles = new TileGraphics(frame);

		// 11 columns of 16 pixels, shifted left by x_inset, give 168 visible pixels; 9 rows give
		// exactly 144.
		Dimension d = new Dimension(160, 144);

		this.setPreferredSize(d);
		this.setMinimumSize(d);
	}

	@Override
    public void paint(Graphics g)
	{
		if (this.door != null && this.map != null) {

			for (int y = y_min; y <= y_max; y++) {

				for (int x = x_min; x <= x_max; x++) {

					int tile = 0;

					int tx = x + this.door.getX();
					int ty = y + this.door.getY();

					// Positions outside the 64x64 map are drawn as tile 0.
					if (tx >= 0 && tx < 64 && ty >= 0 && ty < 64) {

						int index = GameTileMap.packXY(tx, ty);

						tile = this.inst.getTile(index);
					}

					// The door tile (x=0, y=0) lands at 16*5-8=72 and 16*4=64, the square crossed
					// out below.
					this.tiles.drawTile(g, tile, 16 * (x - x_min) - x_inset, 16 * (y - y_min));
				}
			}
		}

		g.setColor(Color.RED);
		// The two diagonals cover the 16x16 square from 72,64 to 87,79, which marks the door.
		g.drawLine(72, 64, 87, 79);
		g.drawLine(87, 64, 72, 79);
	}

	public void setDoor(Door door)
	{
		this.door = door;

		if (this.door != null) {

			this.map = this.door.getGameMap();
		}
		else {

			this.map = null;
			this.inst = null;
		}

		this.tiles.setMap(this.map);

		this.refresh_map();
	}

	public void onDoorChanged()
	{
		if (this.door == null)
			return;

		GameMap newmap = this.door.getGameMap();

		// A door moved within the same map only needs a repaint; a new map needs its tile instance
		// rebuilt.
		if (this.map == newmap) {

			this.repaint();
			return;
		}

		this.map = newmap;
		this.tiles.setMap(this.map);

		this.refresh_map();
	}

	public void refresh()
	{
		this.tiles.refresh();

		this.refresh_map();
	}

	private void refresh_map()
	{
		if (this.door != null && this.map != null) {

			GameTileMap tilemap = this.map.getTileMap();

			// A fresh instance is filled by applying every tile-map command in index order; later
			// commands are applied after earlier ones.
			this.inst = tilemap.new Instance();

			for (int command_index = 0; command_index < tilemap.commands.getSize(); command_index++) {

				(tilemap.commands.getElementAt(command_index)).apply(this.inst);
			}
		}

		this.repaint();
	}

	private Door door = null;

	private GameMap map = null;

	private GameTileMap.Instance inst = null;

	private TileGraphics tiles;
}
