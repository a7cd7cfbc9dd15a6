/*
 * Exposes one byte at a fixed index of an object's buffer as an unsigned integer. Reads mask with
 * 0xff, so byte -1 reads as 255. Writes keep only the low eight bits, and validation rejects
 * values outside 0–255.
 */
package quavonex.model;

class BytePropertyInterface <Obj> 
extends AbstractPropertyInterface <Obj, Integer> 
{
	private ByteBufferAccessor <Obj> accessor;
	private int index;
	
	public BytePropertyInterface( ByteBufferAccessor <Obj> accessor, int index )
	{
		this.accessor = accessor;
		this.index = index;
	}

	public Integer getPropertyValue( Obj obj ) 
	{
		return ( 0xff & accessor.getBuffer( obj ).get( index ) );
	}

	public void setPropertyValue( Obj obj, Integer value ) 
	{
		accessor.getBuffer( obj ).put( 
				index, 
				( byte ) ( 0xff & value ) );
	}

	public boolean isValidPropertyValue( Obj obj, Integer value ) 
	{
		if ( value >= 0 && value <= 255 ) return true;
		return false;
	}
}
