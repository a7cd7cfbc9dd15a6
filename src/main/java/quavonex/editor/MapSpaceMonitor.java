/*
 * Shows in one label how many ROM bytes all maps use against the maximum, the bytes left and the
 * current map's size, in red when the maps overflow the space.
 */
package quavonex.editor;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import quavonex.model.GameMap;
import quavonex.model.Saga2;

/** displays ROM usage info for GameMaps */
public class MapSpaceMonitor
{
	public MapSpaceMonitor()
	{
		update(null);
	}
	
	public JComponent getEditorComponent()
	{ return label; }
	
	/**
	 * Without a ROM every number is zero; the current map's size is counted only when a map is
	 * given. For example, used 1100 of 1000 gives -100 remaining and a red label.
	 */
	public void update(GameMap map)
	{
		int used = 0;
		int total = 0;
		int remaining = 0;
		int current = 0;
		
		if(rom != null) {
			used = GameMap.getSize(rom);
			total = GameMap.getMaxSize(rom);
			remaining = total - used;
			
			if(map != null)
				current = map.size();
		}
		
		Color color = Color.BLACK;
		
		String text = "used: " + used + " / " + total + 
					  " (" + remaining + " remaining)" + 
					  "; current map: " + current + " bytes";
		
		if(remaining < 0)
			color = Color.RED;
		
		label.setText(text);
		label.setForeground(color);
	}
	
	/**
	 * The current map size resets to zero until update is called with a map.
	 */
	public void setROM(Saga2 rom)
	{
		this.rom = rom;
		update(null);
	}
	
	private Saga2 rom = null;
	/**
	 * Created by the field initializer before the constructor body runs, so its update call can
	 * set the text.
	 */
	private JLabel label = new JLabel();
}
