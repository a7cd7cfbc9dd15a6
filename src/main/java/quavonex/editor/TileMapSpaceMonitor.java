/*
 * Status label showing how many bytes the ROM's tile maps use against the space available, plus
 * the size of the tile map being edited. The text turns red once usage exceeds the limit. Until
 * setROM supplies a ROM, every figure reads zero.
 */
package quavonex.editor;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import quavonex.model.GameTileMap;
import quavonex.model.Saga2;

public class TileMapSpaceMonitor
{
    public TileMapSpaceMonitor()
    {
        update(null);
    }
    
    public JComponent getEditorComponent()
    {
        return label;
    }
    
    public void update(GameTileMap tileMap)
    {
        // Example: 1100 used of a 1024 total gives remaining -76, which turns the text red. With
        // no ROM, all four values stay 0 and the text is black.
        int used = 0, total = 0, remaining = 0, current = 0;
        
        if (rom != null)
        {
            used = GameTileMap.getSize(rom);
            total = GameTileMap.getMaxSize(rom);
            remaining = total - used;
            
            if (tileMap != null)
            {
                current = tileMap.size();
            }
        }
        
        Color color = Color.BLACK;
        String text = new StringBuilder("used: ").append(used)
            .append(" / ").append(total).append(" (").append(remaining)
            .append(" remaining); current tile map: ").append(current).append(" bytes").toString();
        if (remaining < 0)
        {
            color = Color.RED;
        }
        label.setText(text);
        label.setForeground(color);
    }
    
    public void setROM(Saga2 rom)
    {
        this.rom = rom;
        // Resets the current tile map figure to 0, since no tile map of the new ROM is chosen yet.
        update(null);
    }
    
    private Saga2 rom = null;
    private JLabel label = new JLabel();
}
