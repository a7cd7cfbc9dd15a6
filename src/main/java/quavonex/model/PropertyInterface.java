/*
 * Generic contract to validate, enable, read and write one object field.
 */
package quavonex.model;

public interface PropertyInterface<Obj, T> {
	boolean isValidPropertyValue(Obj obj, T value);
	boolean isPropertyEnabled(Obj obj);
	T getPropertyValue(Obj obj);
	void setPropertyValue(Obj obj, T value);
}
