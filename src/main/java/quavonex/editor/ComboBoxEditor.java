/*
 * Edits an integer property as an index into a drop-down list whose entries a Translator derives
 * from the current ROM. The inner list model holds the selected index and the ROM. Any change of
 * selection, whether from the user or from refresh, goes through setSelectedIndex, which calls
 * commit; commit writes the index to the property and notifies listeners unless a refresh is
 * running.
 */
package quavonex.editor;

import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import quavonex.model.PropertyInterface;
import quavonex.model.Saga2;

/**
 * A property adaptor for values that can be converted to and from a string.
 * This uses a combo box as a GUI interface for specifying a string value.
 * @param <Obj> The type of object being adapted.
 */
public class ComboBoxEditor<Obj> extends JPanel implements PropertyAdaptor<Obj>
{
	/**
	 * Supplies the number of entries and their text for a given ROM.
	 */
	private Translator translator;

	private ComboBoxEditorBoxModel model;

	private JComboBox<String> box;

	private String label;

	private PropertyInterface<Obj,Integer> iface;

	private Obj obj;

	private boolean refreshing;

	private List<PropertyInterfaceListener<Obj>> commitListeners;

	/**
	 * An interface for converting from integer values to string values.
	 */
	public interface Translator {

		/**
		 * Number of selectable values; the index written to the property ranges from 0 to this
		 * minus one.
		 */
		int getSize(Saga2 rom);

		/**
		 * Text shown for value i; entries are matched back to an index by this text.
		 */
		String translate(Saga2 rom, int i);
	}

	/**
	 * Model for providing the available string values.
	 */
	private class ComboBoxEditorBoxModel extends AbstractListModel<String> implements ComboBoxModel<String>
	{
		private Saga2 rom;

		/**
		 * Index of the selected entry, and also the value commit stores.
		 */
		private int selected;

		public ComboBoxEditorBoxModel() {

			this.selected = 0;
		}

		@Override
        public int getSize() {

			// With no ROM the list holds a single entry, index 0, shown as "0".
			if (this.rom == null)
				return 1;

			return ComboBoxEditor.this.translator.getSize(this.rom);
        }

		@Override
        public String getElementAt(int index) {

			if (this.rom == null)
				return String.valueOf(index);

			return ComboBoxEditor.this.translator.translate(this.rom, index);
        }

		@Override
        public Object getSelectedItem() {

			return this.getElementAt(this.selected);
        }

		/**
		 * Finds the first entry whose text equals the item and selects its index. Non-string items
		 * and text that matches nothing leave the selection unchanged. If two entries share a
		 * text, the lower index is always chosen.
		 */
		@Override
        public void setSelectedItem(Object anItem) {

			if (!(anItem instanceof String))
				return;

			String s = (String)anItem;

			for (int i = 0; i < this.getSize(); i++) {

				if (s.equals(this.getElementAt(i))) {

					this.setSelectedIndex(i);
					return;
				}
			}
        }

		/**
		 * Every index change commits, so a user pick in the combo box is written to the property
		 * at once.
		 */
		public void setSelectedIndex(int index) {

			this.selected = index;
			ComboBoxEditor.this.commit();
		}

		public void setROM(Saga2 rom) {

			// The removal is reported with the old ROM's size and the addition with the new one,
			// so the view drops and reloads every entry.
			this.fireIntervalRemoved(this, 0, this.getSize() - 1);
			this.rom = rom;
			this.fireIntervalAdded(this, 0, this.getSize() - 1);
		}

		public void refresh() {

			this.fireContentsChanged(this, 0, this.getSize() - 1);
		}
	}

	public ComboBoxEditor(String label, Translator translator, PropertyInterface<Obj,Integer> iface)
	{
		this.label = label;
		this.translator = translator;
		this.iface = iface;

		this.commitListeners = new LinkedList<PropertyInterfaceListener<Obj>>();

		this.model = new ComboBoxEditorBoxModel();

		this.box = new JComboBox<String>(this.model);

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.add(this.box);
	}

	@Override
    public Obj getCurrentObject() {

		return this.obj;
    }

	@Override
    public void setCurrentObject(Saga2 rom, Obj obj) {

		// The ROM is passed on even when the object is unchanged, so the entries follow a ROM
		// switch.
		this.model.setROM(rom);

		if (this.obj == obj)
			return;

		this.obj = obj;
    }

	@Override
    public String getLabel() {

		return this.label;
    }

	@Override
    public JComponent getEditorComponent() {

		return this;
    }

	@Override
    public void refresh() {

		if (this.refreshing)
			return;

		this.refreshing = true;

		this.model.refresh();

		if (this.obj != null) {

			int value = this.iface.getPropertyValue(this.obj);

			// This call reaches commit, but the refreshing flag set above keeps it from writing
			// the value back.
			this.model.setSelectedIndex(value);
			this.box.repaint();

			this.box.setEnabled(this.iface.isPropertyEnabled(this.obj));
		}
		else {

			this.box.setEnabled(false);
		}

		this.refreshing = false;
    }

	@Override
    public void commit() {

		if (this.obj == null || this.refreshing)
			return;

		this.iface.setPropertyValue(this.obj, this.model.selected);

		for (PropertyInterfaceListener<Obj> listener: this.commitListeners)
			listener.onCommit(this.obj);
    }

	/**
	 * Only checks for an object; unlike refresh, it does not ask the property interface.
	 */
	@Override
    public boolean isPropertyEnabled() {

		if (this.obj == null)
			return false;

		return true;
    }

	@Override
    public PropertyAdaptor<Obj> addCommitListener(PropertyInterfaceListener<Obj> listener) {

		this.commitListeners.add(listener);

		return this;
    }
}
