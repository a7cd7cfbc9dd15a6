/*
 * Lists door indices from 0 to GameDoors.COUNT-1 for the current ROM, next to a property panel and
 * a preview. Selecting a row, by the user or through setDoor or setROM, loads that door into the
 * property panel and the preview. Commits from the map, x and y editors tell the preview to
 * redraw.
 */
package quavonex.editor;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.Door;
import quavonex.model.Facing;
import quavonex.model.GameDoors;
import quavonex.model.Saga2;

public class DoorEditor extends JPanel
{
	private class DoorListModel extends AbstractListModel<String>
	{
		private Saga2 rom;

		@Override
        public int getSize() {

	        // The list is empty until a ROM is set, so no door can be selected without one.
	        return this.rom == null ? 0 : GameDoors.COUNT;
        }

		@Override
        public String getElementAt(int index) {

	        return Integer.toString(index);
        }

		public void setROM(Saga2 rom) {

			// The range is reported only when it is non-empty, because a size of 0 would give an
			// end index of -1.
			if (this.getSize() > 0)
				this.fireIntervalRemoved(this, 0, this.getSize() - 1);

			this.rom = rom;	

			if (this.getSize() > 0)
				this.fireIntervalAdded(this, 0, this.getSize() - 1);
		}
	}

	public DoorEditor(final FrameCounter frame, final MapChooserDialog chooser)
	{
		// The list and model fields are set by their initializers before this body runs, although
		// they are declared at the end of the class.
		this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.list.addListSelectionListener(new ListSelectionListener() {

			@Override public void valueChanged(ListSelectionEvent e) {

				updateSelection(DoorEditor.this.list.getSelectedIndex());
            }
		});

		// Attached only to the map, x and y editors, the properties that change where the preview
		// draws.
		PropertyInterfaceListener<Door> listener = new PropertyInterfaceListener<Door>() {

            @Override public void onCommit(Door obj) {

				DoorEditor.this.preview.onDoorChanged();
            }
		};

		@SuppressWarnings("unchecked")
        PropertyAdaptor<Door> adaptors[] = new PropertyAdaptor[] {

			new MapSelector<Door>("map: ", Door.propertyGameMap(), chooser)
				.addCommitListener(listener),
			new IntegerEditor<Door>("x: ", Door.propertyX())
				.addCommitListener(listener),
			new IntegerEditor<Door>("y: ", Door.propertyY())
				.addCommitListener(listener),
			new EnumEditor<Door,Facing>("facing: ", Facing.values(), Door.propertyFacing()),
			new BooleanEditor<Door>("flag1: ", false, Door.propertyFlag1()),
			new BooleanEditor<Door>("door sound: ", false, Door.propertySoundFlag())
		};

		this.props = new PropertyEditor<Door>(null, null, adaptors);
		this.preview = new DoorPreview(frame);

		JScrollPane listscroll = new JScrollPane(this.list,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		this.add(listscroll);
		this.add(this.props);
		this.add(this.preview);
	}

	public boolean setDoor(int door_index)
	{
		// Returns false with no ROM or an index past the end; a valid index selects the row, which
		// loads the door through the selection listener.
		if (this.rom == null || door_index >= GameDoors.COUNT)
			return false;

		this.list.setSelectedIndex(door_index);

		return true;
	}

	public void setROM(Saga2 rom)
	{
		// Commits the property panel first, so pending edits are applied before the list and rom
		// change to the new ROM.
		this.props.commit();

		this.model.setROM(rom);
		this.rom = rom;

		// Selecting row 0 loads the first door; with no ROM the list is empty and no row is
		// selected.
		if (this.model.getSize() > 0)
			this.list.setSelectedIndex(0);
	}

	private void updateSelection(int index)
	{
		Door door = null;

		// Any index outside the list, such as -1 when nothing is selected, clears the panel and
		// preview with a null door.
		if (this.rom != null && index >= 0 && index < GameDoors.COUNT) {

			GameDoors doors = GameDoors.get(this.rom);
			door = doors.getDoor(index);
		}

		this.props.refresh(door);
		this.preview.setDoor(door);
	}

	private Saga2 rom = null;

	private DoorListModel model = new DoorListModel();

	private JList<String> list = new JList<String>(this.model);

	private PropertyEditor<Door> props;

	private DoorPreview preview;
}
