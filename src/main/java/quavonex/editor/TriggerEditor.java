/*
 * Panel for a map's triggers, with a list labeled by trigger index, buttons to add and delete
 * triggers, and a property form editing the selected trigger's command. The list model reads its
 * size directly from the map, so each change to the map's triggers is followed by a matching model
 * event. The space monitor is updated after each add or delete. setMap saves pending edits and
 * selects the first trigger, if there is one.
 */
package quavonex.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.GameMap;
import quavonex.model.Trigger;

public class TriggerEditor extends JPanel
{
    private class TriggerListModel extends AbstractListModel<String>
    {
        private GameMap map;
        
        @Override
        public int getSize() { return (map == null) ? 0 : map.getTriggerCount(); }

        @Override
        public String getElementAt(int index) { return Integer.toString(index); }
        
        public void setMap(GameMap map)
        {
            if (getSize() > 0) { fireIntervalRemoved(this, 0, getSize()-1); }
            
            this.map = map;
            
            if (getSize() > 0) { fireIntervalAdded(this, 0, getSize()-1); }
        }
        
        public void triggerAdded()
        {
            // Called after the map has appended the trigger, which makes getSize()-1 the new row.
            fireIntervalAdded(this, getSize()-1, getSize()-1);
        }
        
        public void triggerRemoved(int index)
        {
            // Called after the map has removed the trigger, with the index that trigger had.
            fireIntervalRemoved(this, index, index);
        }
    }
    
    public TriggerEditor(MapEditor mapeditor, final MapSpaceMonitor space)
    {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                updateSelection(list.getSelectedIndex());
            }
        });
        
        addButton = new JButton(new AbstractAction("Add Trigger")
        {
            public void actionPerformed(ActionEvent e)
            {
                // Adding stops at GameMap.TRIGGER_MAX triggers.
                if ((map != null)&&(map.getTriggerCount() < GameMap.TRIGGER_MAX))
                {
                    Trigger trigger = new Trigger();
                    map.addTrigger(trigger);
                    model.triggerAdded();
                    space.update(map);
                }
            }
        });
        deleteButton = new JButton(new AbstractAction("Delete Trigger")
        {
            public void actionPerformed(ActionEvent e)
            {
                if ((map != null)&&(map.getTriggerCount() > 0))
                {
                    // Deletes the selected trigger; with no selection, nothing happens.
                    int selected = list.getSelectedIndex();
                    if (selected >= 0)
                    {
                        map.removeTrigger(selected);
                        model.triggerRemoved(selected);
                        space.update(map);
                    }
                }
            }
        });
        
        // The form edits only the trigger's command.
        PropertyAdaptor[] adaptors = new PropertyAdaptor[]{
            new CommandEditor<>("command: ", Trigger.propertyCommand())
        };
        props = new PropertyEditor<>(null, null, adaptors);
        
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.PAGE_AXIS));
        buttons.add(addButton);
        buttons.add(deleteButton);
        add(list);
        add(buttons);
        add(props);
    }
    
    /**
     * 
     * @return true if the trigger was selected, false if the selection failed
     */
    public boolean setTrigger(int trigger_index)
    {
        if ((map != null)
            &&(trigger_index < map.getTriggerCount()))
        {
            // Selecting the row fires the list listener, which loads that trigger into the form.
            list.setSelectedIndex(trigger_index);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public void setMap(GameMap map)
    {
        // Saves pending form edits into the current trigger before the map changes.
        props.commit();
        model.setMap(map);
        this.map = map;
        // Selecting row 0 loads the first trigger into the form; an empty map leaves the list with
        // no selection.
        if (model.getSize() > 0) { list.setSelectedIndex(0); }
    }

    private void updateSelection(int index)
    {
        // Index -1, meaning no selection, clears the form by passing null.
        if ((index >= 0)&&(index < map.getTriggerCount()))
        {
            props.refresh(map.getTrigger(index));
        }
        else
        {
            props.refresh(null);
        }
    }
    
    private GameMap map = null;
    /**
     * Must come before list, whose initializer hands this model to the JList.
     */
    private TriggerListModel model = new TriggerListModel();
    private JList<String> list = new JList<>(model);
    private JButton addButton, deleteButton;
    private PropertyEditor<Trigger> props;
}
