/*
 * Edits a Command-valued property through a stack of sub-editors, one for the type and one for
 * each other field. The sub-editors work on a Command built from the object's property value. When
 * any sub-editor commits, a shared listener writes that Command back to the object, notifies this
 * editor's listeners and refreshes every sub-editor. Each refresh shows only the sub-editors whose
 * property reports itself enabled.
 */
package quavonex.editor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import quavonex.model.Command;
import quavonex.model.PropertyInterface;
import quavonex.model.Saga2;

/**
 * A property adaptor for a raw command value.
 * Splits the command into 9 distinct sub properties.
 * @param <Obj> The type of object being adapted.
 */
public class CommandEditor<Obj> extends JPanel implements PropertyAdaptor<Obj>
{
	private String label;

	private PropertyInterface<Obj,Command> iface;

	private Obj obj;

	/**
	 * The Command all sub-editors edit; it is null whenever obj is null.
	 */
	private Command command;

	private List<PropertyInterfaceListener<Obj>> listeners;

	/**
	 * The order of this array is the top-to-bottom order of the sub-editors in the panel.
	 */
	private PropertyAdaptor<Command>[] subadaptors;

	/**
	 * Maps each sub-editor to the component that was added to the panel, so refresh can show or
	 * hide it.
	 */
	private Map<PropertyAdaptor<Command>,JComponent> subcomponents;

	@SuppressWarnings("unchecked")
	public CommandEditor(String label, PropertyInterface<Obj,Command> iface) {

		this.label = label;
		this.iface = iface;

		this.listeners = new LinkedList<PropertyInterfaceListener<Obj>>();

		this.obj = null;

		EnumEditor<Command,Command.Type> type =
				new EnumEditor<Command,Command.Type>("<command.type>", Command.Type.values(), Command.propertyType());
		IntegerEditor<Command> script =
				new IntegerEditor<Command>("<command.script>", Command.propertyScript());
		IntegerEditor<Command> shop =
				new IntegerEditor<Command>("<command.shop>", Command.propertyShop());
		IntegerEditor<Command> door =
				new IntegerEditor<Command>("<command.door>", Command.propertyDoor());
		IntegerEditor<Command> battleDoor =
				new IntegerEditor<Command>("<command.battle-door>", Command.propertyBattleDoor());
		IntegerEditor<Command> sound =
				new IntegerEditor<Command>("<command.sound>", Command.propertySound());
		IntegerEditor<Command> item =
				new IntegerEditor<Command>("<command.item>", Command.propertyItem());
		IntegerEditor<Command> magi =
				new IntegerEditor<Command>("<command.magi>", Command.propertyMagi());
		IntegerEditor<Command> unused =
				new IntegerEditor<Command>("<command.unused>", Command.propertyUnused());

		// A sub-editor commit writes the whole Command back and then refreshes, so fields that
		// become enabled or disabled show or hide straight away.
		PropertyInterfaceListener<Command> listener = new PropertyInterfaceListener<Command>()
		{
			@Override public void onCommit(Command obj) {

				CommandEditor.this.commitSelf();
				CommandEditor.this.refresh();
			}
		};

		final PropertyAdaptor<Command>[] subadaptors = new PropertyAdaptor[] {

			type,
			script,
			shop,
			door,
			battleDoor,
			sound,
			item,
			magi,
			unused
		};

		this.subadaptors = subadaptors;
		this.subcomponents = new HashMap<PropertyAdaptor<Command>,JComponent>(subadaptors.length);

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		for (PropertyAdaptor<Command> adaptor: subadaptors) {

			JComponent component = adaptor.getEditorComponent();

			adaptor.addCommitListener(listener);

			this.subcomponents.put(adaptor, component);
			this.add(component);
		}
	}

	@Override
    public Obj getCurrentObject() {

		return this.obj;
    }

	@Override
    public void setCurrentObject(Saga2 rom, Obj obj) {

		// Passing the object already held does nothing, so the sub-editors keep their current
		// Command.
		if (this.obj == obj)
			return;

		this.obj = obj;

		// The sub-editors get a new Command built from the property value, and each of them sees
		// the same instance.
		if (obj != null)
			this.command = new Command(this.iface.getPropertyValue(obj));
		else
			this.command = null;

		for (PropertyAdaptor<Command> adaptor: this.subadaptors)
			adaptor.setCurrentObject(rom, this.command);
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

		// Every value is reloaded first; visibility is then set from each sub-editor's
		// isPropertyEnabled.
		for (PropertyAdaptor<Command> adaptor: this.subadaptors) {

			adaptor.refresh();
		}

		for (PropertyAdaptor<Command> adaptor: this.subadaptors) {

			JComponent component = this.subcomponents.get(adaptor);
			component.setVisible(adaptor.isPropertyEnabled());
		}
    }

	@Override
    public void commit() {

		// Only enabled sub-editors are committed, so hidden fields are not written from their
		// editors.
		if (this.obj != null) {

			for (PropertyAdaptor<Command> adaptor: this.subadaptors) {

				if (adaptor.isPropertyEnabled())
					adaptor.commit();
			}
		}

		// Runs even when no sub-editor is enabled, though it has no effect when obj is null.
		this.commitSelf();
    }

	/**
	 * Stores the edited Command into the object and notifies this editor's own listeners; with no
	 * object it does nothing.
	 */
	private void commitSelf() {

		if (this.obj == null)
			return;

		this.iface.setPropertyValue(this.obj, this.command);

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
