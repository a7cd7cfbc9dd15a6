/*
 * Base for property interfaces whose property is always enabled; subclasses supply the get, set
 * and validation methods.
 */
package quavonex.model;

abstract class AbstractPropertyInterface <Obj, T> 
implements PropertyInterface <Obj, T>
{
	public boolean isPropertyEnabled( Obj obj )
	{
		return true;
	}
}
