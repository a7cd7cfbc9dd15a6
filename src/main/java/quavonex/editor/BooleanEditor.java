/*
 * Edits one boolean property of the current object through a checkbox, optionally showing the
 * value inverted. refresh copies the property into the checkbox, and commit writes the checkbox
 * back to the property and then notifies commit listeners. Because programmatic selection also
 * fires the item listener, the refreshing flag stops a refresh from turning into a commit.
 */
package quavonex.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import quavonex.model.PropertyInterface;
import quavonex.model.Saga2;

/**
 * A property adaptor for boolean values.
 * This uses a checkbox as a GUI interface for toggling the boolean.
 * @param <Obj> The type of object being adapted.
 */
public class BooleanEditor<Obj> extends JPanel implements PropertyAdaptor<Obj>
{
	private JCheckBox component;

	/**
	 * When true, the checkbox shows the opposite of the stored value in both directions.
	 */
	private boolean invert;

	private String label;

	private PropertyInterface<Obj,Boolean> iface;

	private Obj obj;

	/**
	 * Set for the duration of refresh so that commit, triggered by setSelected, does nothing.
	 */
	private boolean refreshing;

	private List<PropertyInterfaceListener<Obj>> listeners;

	public BooleanEditor(String label, boolean invert, PropertyInterface<Obj,Boolean> iface)
	{
		this.label = label;
		this.invert = invert;
		this.iface = iface;

		this.listeners = new LinkedList<PropertyInterfaceListener<Obj>>();

		this.component = new JCheckBox();
		this.component.addItemListener(new ItemListener() {

			@Override public void itemStateChanged(ItemEvent e) {

				// Any state change commits straight away, including changes made by refresh, which
				// commit ignores through the refreshing flag.
				commit();
			}
		});

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.add(this.component);

		this.obj = null;

		this.refreshing = false;
	}

	@Override
    public Obj getCurrentObject() {

		return this.obj;
    }

	@Override
    public void setCurrentObject(Saga2 rom, Obj obj) {

		// Passing the object already held does nothing; the rom argument is not kept.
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

		if (this.obj != null) {

			// XOR applies the inversion: stored true with invert true shows unchecked, stored true
			// with invert false shows checked.
			boolean value = this.iface.getPropertyValue(this.obj) ^ this.invert;
			this.component.setSelected(value);
			this.component.setEnabled(this.iface.isPropertyEnabled(this.obj));
		}
		else {

			this.component.setEnabled(false);
		}

		this.refreshing = false;
    }

	@Override
    public void commit() {

		if (this.refreshing)
			return;

		// The same XOR undoes the inversion, so the stored value matches what refresh read.
		boolean value = this.component.isSelected() ^ this.invert;

		if (this.obj == null)
			return;

		this.iface.setPropertyValue(this.obj, value);

		for (PropertyInterfaceListener<Obj> listener: this.listeners)
			listener.onCommit(this.obj);
    }

	@Override
    public boolean isPropertyEnabled() {

		if (this.obj == null || !this.iface.isPropertyEnabled(this.obj))
			return false;

		return true;
    }

	@Override
    public PropertyAdaptor<Obj> addCommitListener(PropertyInterfaceListener<Obj> listener) {

		this.listeners.add(listener);

		return this;
    }
}
