/*
 * Edits the NPC list of one map. A list of NPC numbers drives a property grid and an animated
 * sprite preview. The Add and Delete buttons change the GameMap first and then send the list
 * event, the map editor's redraw and a space update to the monitor, in that order. Any field
 * commit redraws the map's NPCs and the preview. setMap commits pending edits to the old map's NPC
 * before swapping maps.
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

import quavonex.model.AnimationType;
import quavonex.model.Facing;
import quavonex.model.GameMap;
import quavonex.model.NPC;

@SuppressWarnings("serial")
public class NPCEditor extends JPanel {
	private GameMap map = null;
	private NPCListModel model = new NPCListModel();
	private JList<String> list = new JList<>(model);
	private JButton addButton, deleteButton;
	private PropertyEditor<NPC> props;
	private NPCPreview preview;

	/**
	 * Rows are only the NPC numbers as text; the count is read live from the map, so it is zero
	 * without one.
	 */
	private class NPCListModel extends AbstractListModel<String> {
		private GameMap map;

		public NPCListModel() {
		}

		@Override
		public int getSize() {
			return map == null ? 0 : map.getNPCCount();
		}

		@Override
		public String getElementAt(int index) {
			return Integer.toString(index);
		}

		public void setMap(GameMap map) {
			if (getSize() > 0) {
				fireIntervalRemoved(this, 0, getSize() - 1);
			}
			this.map = map;
			if (getSize() > 0) {
				fireIntervalAdded(this, 0, getSize() - 1);
			}
		}

		/**
		 * Must run after the NPC is added, because the new row's index comes from the grown count.
		 * For example, going from 3 to 4 NPCs fires row 3.
		 */
		public void npcAdded() {
			fireIntervalAdded(this, getSize() - 1, getSize() - 1);
		}

		public void npcRemoved(int index) {
			fireIntervalRemoved(this, index, index);
		}
	}

	public NPCEditor(final MapEditor mapeditor, final MapSpaceMonitor space, FrameCounter frame) {
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateSelection(list.getSelectedIndex());
			}
		});
		addButton = new JButton(new AbstractAction("Add NPC") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Adding stops at NPC_MAX NPCs. A new default NPC is appended at the end.
				if (map != null && map.getNPCCount() < GameMap.NPC_MAX) {
					NPC npc = new NPC();
					map.addNPC(npc);
					model.npcAdded();
					mapeditor.updateNPCs();
					space.update(map);
				}
			}
		});
		deleteButton = new JButton(new AbstractAction("Delete NPC") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing happens without a selection. The removed row is the one that was
				// selected, so the model event matches the map change.
				if (map != null && map.getNPCCount() > 0) {
					int selected = list.getSelectedIndex();
					if (selected >= 0) {
						map.removeNPC(selected);
						model.npcRemoved(selected);
						mapeditor.updateNPCs();
						space.update(map);
					}
				}
			}
		});
		// Shared by every field, so any committed change is drawn on the map and in the preview.
		PropertyInterfaceListener<NPC> propertyListener = new PropertyInterfaceListener<NPC>() {
			@Override
			public void onCommit(NPC obj) {
				mapeditor.updateNPCs();
				preview.repaint();
			}
		};
		PropertyAdaptor<?>[] adaptors = {
			new EnumEditor<NPC,NPC.NPCType>("type: ", NPC.NPCType.values(), NPC.propertyNPCType())
			.addCommitListener(propertyListener),
			new IntegerEditor<NPC>("flag: ", NPC.propertyChestFlag())
			.addCommitListener(propertyListener),
			new IntegerEditor<NPC>("var: ", NPC.propertyVisibilityVariable())
			.addCommitListener(propertyListener),
			new IntegerEditor<NPC>("min: ", NPC.propertyVisibilityMin())
			.addCommitListener(propertyListener),
			new IntegerEditor<NPC>("max: ", NPC.propertyVisibilityMax())
			.addCommitListener(propertyListener),
			new BooleanEditor<NPC>("bump: ", false, NPC.propertyBumpFlag())
			.addCommitListener(propertyListener),
			new IntegerEditor<NPC>("x: ", NPC.propertyX())
			.addCommitListener(propertyListener),
			new IntegerEditor<NPC>("y: ", NPC.propertyY())
			.addCommitListener(propertyListener),
			new EnumEditor<NPC,Facing>("facing: ", Facing.values(), NPC.propertyFacing())
			.addCommitListener(propertyListener),
			new IntegerEditor<NPC>("sprite: ", NPC.propertySpriteIndex())
			.addCommitListener(propertyListener),
			new EnumEditor<NPC,AnimationType>("anim: ", AnimationType.values(), NPC.propertyAnimationType())
			.addCommitListener(propertyListener),
			new CommandEditor<NPC>("command: ", NPC.propertyCommand())
			.addCommitListener(propertyListener),
			new BooleanEditor<NPC>("wandering: ", true, NPC.propertyMovementFlag())
			.addCommitListener(propertyListener)
		};
		// Cast from the wildcard array, since Java cannot create generic arrays; it holds because
		// every entry is built for NPC.
		@SuppressWarnings("unchecked")
		PropertyAdaptor<NPC> npcAdaptors[] = (PropertyAdaptor<NPC>[]) adaptors;
		props = new PropertyEditor<NPC>(null, null, npcAdaptors);
		preview = new NPCPreview(frame, mapeditor.getNPCGraphics());

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.PAGE_AXIS));
		buttons.add(addButton);
		buttons.add(deleteButton);
		add(list);
		add(buttons);
		add(props);
		add(preview);
	}

	/**
	 * Selecting through the list runs updateSelection, which loads the NPC into the grid and
	 * preview.
	 */
	public void setNPC(int npc_index) {
		list.setSelectedIndex(npc_index);
	}

	public void setMap(GameMap map) {
		props.commit();
		model.setMap(map);
		preview.setMap(map);
		this.map = map;
		if (model.getSize() > 0) {
			list.setSelectedIndex(0);
		}
	}

	/**
	 * Out-of-range indexes, including -1 when the selection is cleared, empty the grid but leave
	 * the preview index as it was.
	 */
	private void updateSelection(int index) {
		if (index >= 0 && index < map.getNPCCount()) {
			props.refresh(map.getNPC(index));
			preview.setNPCIndex(index);
		} else {
			props.refresh(null);
		}
	}
}
