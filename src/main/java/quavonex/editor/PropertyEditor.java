/*
 * Lays out labelled editors for one object's properties in a two-column grid and passes the object
 * to all of them. Each adaptor gets a shared listener, so a commit on any field makes every field
 * reload, keeping related values in step. refresh loads a new object, commit writes all editors
 * back, and setROM clears the shown object.
 */
package quavonex.editor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import quavonex.model.Saga2;

@SuppressWarnings("serial")
public class PropertyEditor<Obj> extends JPanel {
	private Saga2 rom;
	private Obj current;
	private PropertyAdaptor<Obj>[] adaptors;

	public PropertyEditor(String label, Obj obj, final PropertyAdaptor<Obj>[] adaptors) {
		this.adaptors = adaptors;
		int size = adaptors.length;
		JLabel[] labels = new JLabel[size];
		Component[] editors = new JComponent[size];
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// One listener for all rows; each commit re-reads every property, since one change may
		// affect another.
		PropertyInterfaceListener<Obj> listener = new PropertyInterfaceListener<Obj>() {
			@Override
			public void onCommit(Obj obj) {
				for (PropertyAdaptor<?> adaptor : adaptors) {
					@SuppressWarnings("unchecked")
					PropertyAdaptor<Obj> objAdaptor = (PropertyAdaptor<Obj>) adaptor;
					objAdaptor.refresh();
				}
			}
		};
		for (int i = 0; i < size; ++i) {
			adaptors[i].addCommitListener(listener);
			labels[i] = new JLabel(adaptors[i].getLabel());
			editors[i] = adaptors[i].getEditorComponent();
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.FIRST_LINE_END;
			c.gridx = 0;
			// Row i holds the label in column 0 and its editor in column 1, both anchored to the
			// top trailing corner.
			c.gridy = i;
			c.gridwidth = 1;
			c.gridheight = 1;
			add(labels[i], c);
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.FIRST_LINE_END;
			c.gridx = 1;
			c.gridy = i;
			c.gridwidth = 1;
			c.gridheight = 1;
			add(editors[i], c);
		}
	}

	/**
	 * Skipped while no object is loaded, so editors are never written to a null target.
	 */
	public void commit() {
		if (current != null) {
			for (PropertyAdaptor<Obj> adaptor : adaptors) {
				adaptor.commit();
			}
		}
	}

	public void refresh(Obj obj) {
		// Compared by identity, so passing the same object again does nothing and unsaved editor
		// text is kept. The adaptors take the rom only here, together with a different object.
		if (current != obj) {
			for (PropertyAdaptor<Obj> adaptor : adaptors) {
				adaptor.setCurrentObject(rom, obj);
				adaptor.refresh();
			}
			current = obj;
		}
	}

	public void setROM(Saga2 rom) {
		this.rom = rom;
		// If no object was loaded, this does not reach the adaptors; they get the new rom with the
		// next object.
		refresh(null);
	}
}
