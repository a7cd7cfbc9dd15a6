package quavonex.editor;

import java.util.LinkedList;
import java.util.List;

import quavonex.model.Saga2;

/**
 * Base Property Adaptor implementation.
 * Manages associating with an object.
 * Manages invoking a callback after a commit.
 * @param <Obj> The type of object being edited.
 */
abstract class AbstractPropertyAdaptor<Obj> implements PropertyAdaptor<Obj>
{
	/**
	 * Set together with the current object, so subclasses can read the ROM the object belongs to.
	 */
	protected Saga2 rom;

	/** The current object being edited. */
	private Obj current;

	/** A list of all callbacks to invoke after commit. */
	private List<PropertyInterfaceListener<Obj>> listeners;

	public AbstractPropertyAdaptor()
	{
		this.listeners = new LinkedList<PropertyInterfaceListener<Obj>>();
	}

	@Override
    public Obj getCurrentObject() {

		return this.current;
    }

	@Override
    public void setCurrentObject(Saga2 rom, Obj obj) {

		this.rom = rom;
		this.current = obj;
    }

	@Override
    public PropertyAdaptor<Obj> addCommitListener(PropertyInterfaceListener<Obj> listener) {

		this.listeners.add(listener);

		return this;
    }

	/**
	 * Does nothing while no object is set. Otherwise listeners are called in the order they were
	 * added.
	 */
	protected void onCommit() {

		if (this.current == null)
			return;

		for (PropertyInterfaceListener<Obj> listener: this.listeners)
			listener.onCommit(this.current);
	}
}
