package quavonex.editor;

import javax.swing.JComponent;

import quavonex.model.Saga2;

/**
 * One editable property of an Obj: a label and an editor bound to the current object.
 */
public interface PropertyAdaptor<Obj> {
	Obj getCurrentObject();
	void setCurrentObject(Saga2 rom, Obj obj);
	String getLabel();
	JComponent getEditorComponent();
	void refresh(); // set current value of property into editor
	void commit(); // set current value of editor into property
	boolean isPropertyEnabled();
	PropertyAdaptor<Obj> addCommitListener(PropertyInterfaceListener<Obj> listener);
}
