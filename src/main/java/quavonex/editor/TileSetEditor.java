/*
 * Editor for the ROM's tile sets. It shows a list of tile set numbers, a grid of the selected
 * set's 32 tiles and a property form for the tile clicked in that grid. Choosing a set or a tile
 * feeds the chosen Tile to the form through updateTileSelection. Each committed property redraws
 * the grid, so an edit such as a new graphic shows at once. Nothing appears until setROM is
 * called; it saves pending form edits, swaps the data and selects set 0.
 */
package quavonex.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.editor.drawing.RawTileGraphics;
import quavonex.model.Facing;
import quavonex.model.GameTileSet;
import quavonex.model.Saga2;
import quavonex.model.Tile;

public class TileSetEditor
{
    private class TileSetListModel extends AbstractListModel<String>
    {
        @Override
        public int getSize() { return rom == null ? 0 : GameTileSet.COUNT; }

        @Override
        public String getElementAt(int index) { return Integer.toString(index); }
        
        public void setROM(Saga2 rom)
        {
            // getSize still sees the old ROM here, so the removal covers the old rows; after the
            // swap it reports the new count.
            if (getSize() > 0) { fireIntervalRemoved(this, 0, getSize()-1); }
            
            this.rom = rom;
            
            if (getSize() > 0) { fireIntervalAdded(this, 0, getSize()-1); }
        }
        
        private Saga2 rom;
    }
    
    /**
     * Grid of 8 by 4 tiles of 16 pixels each, 128 by 64 in total; tiles are drawn through the
     * outer class's RawTileGraphics.
     */
    public class TileSelector extends JComponent
    {
        public TileSelector()
        {
            setDoubleBuffered(true);
            tile = 0;
            dimension = new Dimension(128, 64);
            addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    int x = e.getPoint().x;
                    int y = e.getPoint().y;
		
                    // Checked before dividing, since integer division rounds toward zero and a
                    // negative point would otherwise land in row or column 0.
                    if ((x < 0)||(y < 0)) { return; }
		
                    x /= 16;
                    y /= 16;
                    
                    if ((x >= 8)||(y >= 4)) { return; }
		
                    // Example: a click at (40, 20) gives column 2, row 1, and index 10. Only the
                    // left button selects.
                    int index = y*8 + x;
		
                    if (SwingUtilities.isLeftMouseButton(e))
                    {
                        setTile(index);
                        repaint();
                    }
                }
            });
        }

        public void setTileSet(GameTileSet tileset)
        {
            this.tileset = tileset;
            refresh();
        }
        
        public void refresh()
        {
            repaint();
        }

        @Override
        public Dimension getMinimumSize() { return dimension; }

        @Override
        public Dimension getPreferredSize() { return dimension; }

        @Override
        public Dimension getMaximumSize() { return dimension; }

        @Override
        public void paint(Graphics g)
        {
            if (tileset == null) { return; }
            
            int index = 0;
            for (int y=0; y<4; ++y)
            {
                for (int x=0; x<8; ++x)
                {
                    // Each cell shows the tile's sprite graphic, so a graphic edit changes what is
                    // drawn here after the refresh.
                    tiles.drawTile(g, tileset.getSprite(index), 16*x, 16*y);
                    
                    if (index == tile)
                    {
                        g.setColor(Color.BLUE);
                        g.drawRect(x*16, y*16, 15, 15);
                    }
                    
                    ++index;
                }
            }
        }
        
        public int getTile() { return tile; }
        public void setTile(int tile)
        {
            this.tile = tile;
            
            // Without a tile set, only the index is kept; it takes effect when a set is chosen
            // later.
            if (tileset != null)
            {
                Tile t = tileset.getTile(tile);
                updateTileSelection(t);
            }
        }
        
        private final Dimension dimension;
        private GameTileSet tileset;
        private int tile;
    }
    
    public TileSetEditor(FrameCounter frame, RawTileGraphics tiles)
    {
        this.tiles = tiles;
        
        model = new TileSetListModel();
        list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Fires on every selection event, adjusting ones included; updateTileSetSelection
                // ignores -1 and any index outside the tile set range.
                updateTileSetSelection(list.getSelectedIndex());
            }
        });
        
        tile_selector = new TileSelector();
        
        // Shared by every property editor below, so any committed change redraws the grid.
        PropertyInterfaceListener<Tile> listener = new PropertyInterfaceListener<Tile>()
        {
            @Override public void onCommit(Tile obj) { tile_selector.refresh(); }
        };
        
        PropertyAdaptor[] adaptors;
        adaptors = new PropertyAdaptor[]{
            new IntegerEditor<>("graphic: ", Tile.propertySprite()).addCommitListener(listener),
            new EnumEditor<>("type: ", Tile.Type.values(), Tile.propertyType()).addCommitListener(listener),
            new BooleanEditor<>("block lower: ", false, Tile.propertyBlockLower()).addCommitListener(listener),
            new BooleanEditor<>("block upper: ", false, Tile.propertyBlockUpper()).addCommitListener(listener),
            new BooleanEditor<>("block vehicle: ", false, Tile.propertyBlockVehicle()).addCommitListener(listener),
            new BooleanEditor<>("bridge: ", false, Tile.propertyBridge()).addCommitListener(listener),
            new BooleanEditor<>("overlay top: ", false, Tile.propertyOverlayTop()).addCommitListener(listener),
            new BooleanEditor<>("overlay bottom: ", false, Tile.propertyOverlayBottom()).addCommitListener(listener),
            new BooleanEditor<>("damage: ", false, Tile.propertyDamage()).addCommitListener(listener),
            new EnumEditor<>("conveyer direction: ", Facing.values(), Tile.propertyConveyerDirection()).addCommitListener(listener),
            new IntegerEditor<>("conveyer speed: ", Tile.propertyConveyerSpeed()).addCommitListener(listener),
            new BooleanEditor<>("trigger disabled: ", false, Tile.propertyTriggerDisabled()).addCommitListener(listener),
            new IntegerEditor<>("trigger index: ", Tile.propertyTriggerIndex()).addCommitListener(listener)
        };
        // The form starts with no tile; updateTileSelection hands it one.
        props = new PropertyEditor<>(null, null, adaptors);
        
        JScrollPane listscroll = new JScrollPane(list, 22, 31);
        JPanel panel = new JPanel();
        panel.add(listscroll);
        panel.add(tile_selector);
        panel.add(props);
        this.component = panel;
    }
    
    public JComponent getEditorComponent() { return component; }
    
    public void setROM(Saga2 rom)
    {
        // Writes pending form edits to the current tile before the old ROM is replaced.
        props.commit();
        model.setROM(rom);
        // Stored before row 0 is selected, because that selection calls updateTileSetSelection,
        // which returns early while rom is null.
        this.rom = rom;
        if (model.getSize() > 0) { list.setSelectedIndex(0); }
    }

    private void updateTileSetSelection(int index)
    {
        if (rom == null) { return; }
        if ((index < 0)||(index >= GameTileSet.COUNT)) { return; }
        
        GameTileSet tileset = GameTileSet.get(rom, index);
        tile_selector.setTileSet(tileset);
        // Keeps the same tile index across sets: with tile 5 selected, switching from set 2 to set
        // 3 shows tile 5 of set 3 in the form.
        updateTileSelection(tileset.getTile(tile_selector.getTile()));
    }
    
    private void updateTileSelection(Tile tile)
    {
        props.refresh(tile);
    }
    
    private Saga2 rom = null;
    
    private RawTileGraphics tiles;
    
    private JComponent component;
    private TileSetListModel model;
    private JList<String> list;
    private TileSelector tile_selector;
    private PropertyEditor<Tile> props;
}
