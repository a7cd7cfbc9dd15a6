/*
 * Property editor row that shows an object's tile map as a button labeled with its description and
 * lets the user replace it through the shared chooser dialog. refresh copies the property value
 * into selected and updates the label and the enabled state. A click opens the chooser preset to
 * that value; on Okay, it takes the dialog's pick, writes it with commit and refreshes. The object
 * comes from getCurrentObject, and clicks do nothing while it is null.
 */
package quavonex.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import quavonex.model.GameMap;
import quavonex.model.GameTileMap;
import quavonex.model.PropertyInterface;

public class TileMapSelector<Obj> extends AbstractPropertyAdaptor<Obj>
{
    public TileMapSelector(String label,
                           PropertyInterface<Obj, GameTileMap> iface,
                           final TileMapChooserDialog chooser)
    {
        this.label = label;
        this.iface = iface;
        
        this.component = new JPanel();
        this.button = new JButton();
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Obj obj = getCurrentObject();
                if (obj != null)
                {
                    GameMap map;
                    // The chooser previews on a map only when the edited object is itself a
                    // GameMap; for any other object it gets null.
                    if (obj instanceof GameMap)
                    {
                        map = (GameMap)obj;
                    }
                    else
                    {
                        map = null;
                    }
                    
                    // Blocks while the modal chooser is open; false means the user cancelled, and
                    // the property is left untouched.
                    if (chooser.chooseTileMap(map, selected))
                    {
                        // May be null if nothing was selected. In that case commit skips the write
                        // and refresh restores the stored value.
                        selected = chooser.getSelectedTileMap();
                        commit();
                        refresh();
                    }
                }
            }
        });
        this.component.add(button);
    }
    
    public String getLabel() { return this.label; }
    
    public JComponent getEditorComponent() { return this.component; }
    
    public void refresh()
    {
        Obj obj = getCurrentObject();
        if (obj == null)
        {
            selected = null;
            button.setText("none");
        }
        else
        {
            selected = iface.getPropertyValue(obj);
            button.setText(Labels.describe(selected));
        }
        // Disabled when there is no object or the property does not apply to it; the button too,
        // as a panel's state does not reach its children.
        component.setEnabled((obj != null) && iface.isPropertyEnabled(obj));
        button.setEnabled(component.isEnabled());
    }
    
    public void commit()
    {
        Obj obj = getCurrentObject();
        if (obj != null)
        {
            // A null choice is never written, so the property keeps its last value; onCommit runs
            // either way.
            if (selected != null)
            {
                iface.setPropertyValue(obj, selected);
            }
        }
        onCommit();
    }
    
    public boolean isPropertyEnabled()
    {
        Obj obj = getCurrentObject();
        if (obj != null)
        {
            // Same test refresh uses to enable the component, reported here without touching the
            // UI.
            return iface.isPropertyEnabled(obj);
        }
        else
        {
            return false;
        }
    }
    
    private JPanel component;
    private JButton button;
    private String label;
    private PropertyInterface<Obj, GameTileMap> iface;
    /**
     * Working copy of the property value between refresh and commit; the chooser is preset with
     * it.
     */
    private GameTileMap selected = null;
}
