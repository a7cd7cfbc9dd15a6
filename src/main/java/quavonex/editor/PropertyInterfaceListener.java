/*
 * Callback run when an edited property value is written back to its object.
 */
package quavonex.editor;

public interface PropertyInterfaceListener<Obj> {
	void onCommit(Obj obj);
}
