/*
 * Edits the list of NPC graphic entries of one map: a numbered list selects an entry, buttons add
 * or remove entries, a property editor changes the entry's graphic number and a small preview
 * draws it. The list model keeps its own map reference, which setMap updates together with the
 * editor's, and each change is followed by refreshes of the map editor's NPC drawing and the space
 * monitor.
 */
package quavonex.editor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.editor.drawing.RawNPCGraphics;
import quavonex.model.GameMap;
import quavonex.model.NPCGfx;

/** the editor for the per-map NPC graphic properties */
public class MapNPCGraphicsEditor
{
	public JComponent getEditorComponent()
	{ return component; }
	
	/**
	 * Pending edits are committed to the previously selected graphic before the map changes, and
	 * the first entry is selected when the new map has any.
	 */
	public void setMap(GameMap map)
	{
		props.commit(); 
		model.setMap(map); 
		this.map = map;
		
		if(model.getSize() > 0) {
			list.setSelectedIndex(0);
		}
	}
	
	/**
	 * An index outside the map's entries, such as -1 when nothing is selected, clears the property
	 * fields.
	 */
	private void updateSelection(int index)
	{
		if(index >= 0 && index < map.getNPCGfxCount()) {
			props.refresh(map.getNPCGfx(index));
			preview.repaint();
		}
		else {
			props.refresh(null);
			preview.repaint();
		}		
	}
	
	private class NPCGraphicsListModel
	extends AbstractListModel<String>
	{
		public int getSize() 
		{ return (map == null ? 0 : map.getNPCGfxCount()); }
	
		/**
		 * Labels are one-based: entry 0 shows as "1".
		 */
		public String getElementAt(int index) 
		{ return Integer.toString(index + 1); }
	
		/**
		 * Removal is signalled for the old map's range before the map changes and addition for the
		 * new range after, so the list sees both sizes.
		 */
		public void setMap(GameMap map)
		{
			if(getSize() > 0)
				fireIntervalRemoved(this, 0, getSize() - 1);
		
			this.map = map;
			
			if(getSize() > 0)
				fireIntervalAdded(this, 0, getSize() - 1);
		}

		/**
		 * Called after the map grew, so the last index is the new entry; the count is never above
		 * the map's maximum, as add checks it first.
		 */
		public void graphicAdded()
		{
			fireIntervalAdded(this, getSize() - 1, getSize() - 1);
		}

		/**
		 * Called after removal, with the index the entry had.
		 */
		public void graphicRemoved(int index)
		{
			fireIntervalRemoved(this, index, index);
		}
	
		private GameMap map ;
	}

	public MapNPCGraphicsEditor(MapEditor mapeditor, MapSpaceMonitor space,
		final RawNPCGraphics npc_gfx)
	{
		// selection list
		
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateSelection(list.getSelectedIndex());
			}			
		});
		
		// list management
		
		addButton = new JButton(new AbstractAction("Add Graphic") {
			public void actionPerformed(ActionEvent e) {
				// Nothing is added once the map holds its maximum number of graphics.
				if(map != null && map.getNPCGfxCount() < map.getNPCGfxMaximum())
				{
					NPCGfx gfx = new NPCGfx();
					
					map.addNPCGfx(gfx);
					model.graphicAdded();
					mapeditor.updateNPCs();
					space.update(map);
				}
			}			
		});
		
		deleteButton = new JButton(new AbstractAction("Remove Graphic") {
			public void actionPerformed(ActionEvent e) {
				if(map != null && map.getNPCGfxCount() > 0)
				{
					int selected = list.getSelectedIndex();
					
					if(selected >= 0) {
						map.removeNPCGfx(selected);
						model.graphicRemoved(selected);
						mapeditor.updateNPCs();
						space.update(map);
					}
				}
			}			
		});
		
		// properties
		
        PropertyInterfaceListener<NPCGfx> propertyListener = new PropertyInterfaceListener<NPCGfx>() {
            public void onCommit(NPCGfx obj) {
                mapeditor.updateNPCs();
                preview.repaint();
            }
        };
        
		// The graphic number is the only editable property; each commit redraws NPCs and the
		// preview.
		PropertyAdaptor adaptors[] = {
			new IntegerEditor<>("graphic: ", NPCGfx.propertyGraphic()).addCommitListener(propertyListener),
			};
		
		props = new PropertyEditor<NPCGfx>(null, null, adaptors);
		
		// preview
		
		preview = new JComponent() {
			// Draws nothing when there is no map or no selection.
			public void paint(Graphics g) {
				if(map != null) {
					int index = list.getSelectedIndex();
					
					if(index >= 0) {
						npc_gfx.draw(g, map.getNPCGfx(index).getGraphic());
					}
				}
			}
		};
		
		Dimension preview_size = new Dimension(64, 16);
		
		preview.setMinimumSize(preview_size);
		preview.setPreferredSize(preview_size);
		
		// button panel
		
		JPanel buttons = new JPanel();
		
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.PAGE_AXIS));
		buttons.add(addButton);
		buttons.add(deleteButton);
		
		// main component
		
		component = new JPanel();
		component.add(list);
		component.add(buttons);
		component.add(props);
		component.add(preview);
	}
	
	private JPanel component;
	private GameMap map = null;
	
	private NPCGraphicsListModel model = new NPCGraphicsListModel();
	private JList<String> list = new JList<>(model);
	private JButton addButton;
	private JButton deleteButton;
	
	private PropertyEditor<NPCGfx> props;
	private JComponent preview;
}
