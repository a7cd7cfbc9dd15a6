/*
 * Component that draws an 8 by 8 grid of 16 pixel tiles (indexes 0 to 63) from which the user
 * picks two tiles. A left click sets the first, outlined in blue; a right click sets the second,
 * outlined in red. It repaints on each notification from the frame counter and draws nothing until
 * a map has been set.
 */
package quavonex.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import quavonex.editor.drawing.TileGraphics;
import quavonex.model.GameMap;

public class TilePalette extends JComponent implements MouseListener
{ 
	public TilePalette(FrameCounter frame, TileGraphics tiles)
	{
		this.setDoubleBuffered(true);
                this.tiles = tiles;
		tile1 = 0;
		tile2 = 0;
		addMouseListener(this);
		
		// 128 by 128 is exactly 8 columns and 8 rows of 16 pixel tiles; all three size hints
		// return it, so layouts keep it fixed.
		dimension = new Dimension(128, 128);
		
		frame.addListener(new FrameCounter.Listener(1)
		{
			void OnFrame(int frame) { repaint(); }
		});
	}
	
	public Dimension getMinimumSize(){ return dimension; }
	public Dimension getPreferredSize(){ return dimension; }
	public Dimension getMaximumSize(){ return dimension; }
	
	public void setMap(GameMap map)
	{
		this.map = map;
	}
	
	public void paint(Graphics g)
	{
		// The map only gates drawing; the tiles themselves come from the TileGraphics passed in.
		if (map == null)
			return;
            
                int index = 0;
		for (int y = 0; y < 8; ++y)
		for (int x = 0; x < 8; ++x)
		{
                        tiles.drawTile(g, index, x*16, y*16);
                        
                        // If both picks are the same tile, only the blue outline is drawn. A 15 by
                        // 15 rect covers 16 pixels, because drawRect includes both edges.
                        if (index == tile1)
                        {
                            g.setColor(Color.BLUE);
                            g.drawRect(x*16, y*16, 15, 15);
                        }
                        else if (index == tile2)
                        {
                            g.setColor(Color.RED);
                            g.drawRect(x*16, y*16, 15, 15);
                        }
                        ++index;

		}
	}
	
	public void mouseClicked(MouseEvent e)
	{
		int x = e.getPoint().x;
		int y = e.getPoint().y;
		
		// Checked before dividing, because integer division rounds toward zero and a point at -5
		// would otherwise land in column 0.
		if ((x < 0)||(y < 0))
			return;
		
		x /= 16;
		y /= 16;
		
		if ((x >= 8)||(y >= 8))
			return;
		
		// Example: a click at (37, 50) gives column 2, row 3, and index 3*8+2 = 26.
		int index = y*8 + x;
		
		if (SwingUtilities.isLeftMouseButton(e))
		{
			setTile1(index);
			repaint();
		}
		else if (SwingUtilities.isRightMouseButton(e))
                {
                        setTile2(index);
			repaint();
                }
	}
	
	public int getTile1(){ return tile1; }
        public int getTile2(){ return tile2; }
	/**
	 * No range check; a value outside 0 to 63 matches no cell, so no outline is drawn.
	 */
	public void setTile1(int tile){ tile1 = tile; }
        public void setTile2(int tile){ tile2 = tile; }
	
	public void mousePressed(MouseEvent e){}
	public void mouseReleased(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}

	
	private final Dimension dimension;
	
	private GameMap map;
        private TileGraphics tiles;
	
	private int tile1, tile2;
}
