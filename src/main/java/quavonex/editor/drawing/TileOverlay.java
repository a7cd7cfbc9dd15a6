/*
 * Draws magenta markers over a 16-by-16 pixel tile cell at (x, y) to show a tile's flags. Normal
 * tiles get bridge, passability, vehicle-block and damage marks, conveyer tiles get chevron
 * arrows, and any non-trigger tile can get a dotted top or bottom edge. The caller's colour is
 * saved first and restored at the end, so only the drawn pixels change.
 */
package quavonex.editor.drawing;

import java.awt.Color;
import java.awt.Graphics;

import quavonex.model.Tile;

public class TileOverlay
{
	private static final Color COLOR = Color.MAGENTA;
	
	public static void draw( Graphics g, int x, int y, Tile tile )
	{
		Color c = g.getColor();		
		g.setColor( COLOR );
		
		Tile.Type type = tile.getType();
		if ( type == Tile.Type.NORMAL )
		{
			boolean blocklower = tile.getBlockLowerFlag();
			boolean blockupper = tile.getBlockUpperFlag();
			
			// The bridge flag takes precedence over the block flags, so at most one of these marks
			// is drawn. A tile that blocks only the lower layer matches none of the branches and
			// gets no mark.
			if ( tile.getBridgeFlag() )
			{
				g.drawLine( x + 4, y + 4, x + 11, y + 4 );
				g.drawLine( x + 4, y + 11, x + 11, y + 11 );
			}
			else if ( blocklower && blockupper )
			{
				g.drawRect( x + 4, y + 4, 8, 8 );
			}
			else if ( !blocklower && !blockupper )
			{
				g.drawLine( x + 4, y + 4, x + 4, y + 11 );
				g.drawLine( x + 11, y + 4, x + 11, y + 11 );
			}
			else if ( blockupper )
			{
				// Each of these lines has zero length, so it plots a single pixel at one corner.
				g.drawLine( x + 4, y + 4, x + 4, y + 4 );
				g.drawLine( x + 4, y + 11, x + 4, y + 11 );
				g.drawLine( x + 11, y + 4, x + 11, y + 4 );
				g.drawLine( x + 11, y + 11, x + 11, y + 11 );
			}
			
			if ( tile.getBlockVehicleFlag() )
			{
				g.drawRect( x + 2, y + 2, 12, 12 );
			}
			
			if ( tile.getDamageFlag() )
			{
				g.drawLine( x + 4, y + 4, x + 11, y + 11 );
				g.drawLine( x + 4, y + 11, x + 11, y + 4 );
			}
		}
		else 
			if ( type == Tile.Type.CONVEYER )
		{
			int dx = 0;
			int dy = 0;
			switch( tile.getConveyerDirection() )
			{
				case SOUTH: dy = 1; break;
				case NORTH: dy = -1; break;
				case WEST: dx = -1; break;
				case EAST: dx = 1; break;
				default:
			}
			if ( dx != 0 || dy != 0 )
			{
				// one arrow head per speed step, spaced 2 pixels apart
				int speed = tile.getConveyerSpeed();
				// Moving the start back by speed steps keeps the group centred on the single-arrow
				// tip. For example, an EAST conveyer at speed 2 starts at x - 2, giving tips at
				// x+9, x+11 and x+13, centred on x+11.
				int x0 = x - dx * speed;
				int y0 = y - dy * speed;
				for ( int i = 0; i < speed + 1; i++ )
				{
					// The two arms run from the tip back to either side, forming a chevron that
					// points in the direction (dx, dy).
					g.drawLine( x0 + 7 + dx * 4, y0 + 7 + dy * 4, x0 + 7 + dy * 4, y0 + 7 + dx * 4 );
					g.drawLine( x0 + 7 + dx * 4, y0 + 7 + dy * 4, x0 + 7 - dy * 4, y0 + 7 - dx * 4 );
					x0 += 2 * dx;
					y0 += 2 * dy;
				}
			}
		}

		if ( type != Tile.Type.TRIGGER )
		{
			if ( tile.getOverlayTopFlag() )
			{
				for ( int x0 = 0; x0 < 16; x0++ )
				{
					// y0 alternates between 0 and 1, so the pixels zigzag across rows 0 and 1 as a
					// dotted edge; the bottom edge below uses rows 14 and 15.
					int y0 = x0 % 2;
					g.drawLine( x + x0, y + y0, x + x0, y + y0 );
				}
			}
			if ( tile.getOverlayBottomFlag() )
			{
				for ( int x0 = 0; x0 < 16; x0++ )
				{
					int y0 = 14 + x0 % 2;
					g.drawLine( x + x0, y + y0, x + x0, y + y0 );
				}
			}
		}
		
		g.setColor( c );
	}
	
	/**
	 * Private constructor, because the class only offers the static draw method.
	 */
	private TileOverlay() {};
}
