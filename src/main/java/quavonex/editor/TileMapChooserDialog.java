/*
 * Modal dialog that lists the loaded ROM's tile maps by their descriptions and previews the
 * highlighted one on a map before the user confirms. A private list model holds the tile maps and
 * fires Swing interval events when the ROM is swapped or a tile map is added or removed, so the
 * JList stays in step. Picking a row pushes that tile map into the preview as an override. Callers
 * open the dialog through choose, which blocks until Okay or Cancel hides it and reports whether
 * Okay was pressed; getSelectedTileMap then reads back the pick.
 */
package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.GameMap;
import quavonex.model.GameTileMap;
import quavonex.model.Saga2;

public class TileMapChooserDialog
{
    /**
     * Backs the list with the current tile maps; row labels come from Labels.describe, and row
     * indexes are positions in the tilemaps list.
     */
    private class TileMapChooserModel extends AbstractListModel<String>
    {
        private List<GameTileMap> tilemaps = Collections.emptyList();
        
        public TileMapChooserModel() { }
        
        public int getSize() { return tilemaps.size(); }

        public String getElementAt(int index) { return Labels.describe(tilemaps.get(index)); }
        
        public void setROM(Saga2 rom)
        {
            // Announces removal of the old rows before the list is replaced, then addition of the
            // new ones. For example, going from 5 tile maps to 3 fires removed 0..4, then added
            // 0..2. Each step is skipped when its side is empty, because an interval needs at
            // least one row.
            if (getSize() > 0) { fireIntervalRemoved(this, 0, getSize()-1); }
            
            if (rom == null)
            {
                tilemaps = Collections.emptyList();
            }
            else
            {
                tilemaps = GameTileMap.getAll(rom);
            }
            
            if (getSize() > 0) { fireIntervalAdded(this, 0, getSize()-1); }
        }
        
        public void addTileMap(GameTileMap tilemap)
        {
            tilemaps.add(tilemap);
            // Fired after the append, so getSize()-1 is the new row's index.
            fireIntervalAdded(this, getSize()-1, getSize()-1);
        }
        
        public void removeTileMap(GameTileMap tilemap)
        {
            // indexOf matches by equals; a tile map that is not in the list is ignored and no
            // event is fired.
            int index = tilemaps.indexOf(tilemap);
            if (index >= 0)
            {
                tilemaps.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }
        
        public GameTileMap getTileMapAt(int index)
        {
            return tilemaps.get(index);
        }
    }
    
    public TileMapChooserDialog(Editor editor, FrameCounter frame)
    {
        // Field initializers have already run, so the model exists; this starts it empty until a
        // ROM is set.
        setROM(null);
        
        // Application-modal with no owner, so setVisible(true) in choose blocks the caller until a
        // button hides the dialog.
        dialog = new JDialog(null, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setIconImages(editor.getIconImages());
        dialog.setTitle("Choose Tile Map");
        
        list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Acts only on the final event of a selection gesture. An empty selection is
                // ignored, so the preview keeps its last override. The preview field is assigned
                // further down, but this handler runs only on selections made after construction.
                if (!e.getValueIsAdjusting())
                {
                    int selection = list.getMinSelectionIndex();
                    if (selection != -1)
                    {
                        GameTileMap tilemap = model.getTileMapAt(selection);
                        preview.setTileMapOverride(tilemap);
                    }
                }
            }
        });
        
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        dialog.setContentPane(panel);
        panel.add(new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.LINE_START);
        preview = new MapPreview(frame);
        panel.add(new JScrollPane(preview), BorderLayout.CENTER);
        
        JPanel buttonpanel = new JPanel();
        JButton buttonOkay = new JButton("Okay");
        buttonOkay.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Set before hiding, because hiding releases the blocked choose call, which then
                // returns this flag.
                confirmed = true;
                dialog.setVisible(false);
            }
        });
        buttonpanel.add(buttonOkay);
        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Leaves confirmed false, since choose cleared it before showing the dialog.
                // Closing the window from its frame also hides it and counts as cancel.
                dialog.setVisible(false);
            }
        });
        buttonpanel.add(buttonCancel);
        panel.add(buttonpanel, BorderLayout.PAGE_END);
        
        dialog.pack();
    }
    
    /** opens the dialog for editing a map's tile map */
    public boolean chooseMap() { return choose(); }
    
    /** opens the dialog for editing a tile map */
    public boolean chooseTileMap(GameMap map, GameTileMap tilemap)
    {
        // Gives the preview a map to draw the candidates on, then preselects the given tile map by
        // identity (==). If it is not in the list, the previous selection stays.
        preview.setMap(map);
        for (int i=0; i<model.getSize(); ++i)
        {
            if (model.getTileMapAt(i) == tilemap)
            {
                list.setSelectedIndex(i);
                break;
            }
        }
        return choose();
    }
    
    public void setROM(Saga2 rom) { model.setROM(rom); }
    
    public GameTileMap getSelectedTileMap()
    {
        // Returns null when nothing is selected (index -1) or when the index no longer falls
        // within the model.
        int index = list.getSelectedIndex();
        if ((index >= 0) && (index < model.getSize()))
        {
            return model.getTileMapAt(index);
        }
        else
        {
            return null;
        }
    }
    
    public void addTileMap(GameTileMap map)
    {
        model.addTileMap(map);
    }
    
    public void removeTileMap(GameTileMap map)
    {
        model.removeTileMap(map);
    }
    
    private boolean choose()
    {
        // Scrolls the preselected row into view, then clears confirmed so an earlier Okay cannot
        // carry over into this call.
        list.ensureIndexIsVisible(list.getSelectedIndex());
        confirmed = false;
        dialog.setVisible(true);
        return confirmed;
    }
    
    private JDialog dialog;
    private JList<String> list;
    private TileMapChooserModel model = new TileMapChooserModel();
    private MapPreview preview;
    /**
     * Written by the Okay handler and read by choose once the modal dialog returns.
     */
    private boolean confirmed;
}
