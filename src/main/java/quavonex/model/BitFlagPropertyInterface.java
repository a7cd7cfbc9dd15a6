/*
 * Exposes the bits of one byte selected by mask as a boolean, which is true if any masked bit is
 * set. Setting true sets every mask bit, setting false clears them, and all other bits are left
 * unchanged; every value is accepted.
 */
package quavonex.model;

import java.nio.ByteBuffer;

class BitFlagPropertyInterface <Obj> 
extends AbstractPropertyInterface <Obj, Boolean> 
{
	private ByteBufferAccessor <Obj> accessor;
	private int index, mask;
	
	public BitFlagPropertyInterface( ByteBufferAccessor <Obj> accessor, int index, int mask )
	{
		this.accessor = accessor;
		this.index = index;
		this.mask = mask;
	}

	public Boolean getPropertyValue( Obj obj ) 
	{
		if ( ( 0xff & accessor.getBuffer( obj ).get( index ) & mask ) != 0 ) return true;
		return false;
	}

	public void setPropertyValue( Obj obj, Boolean value ) 
	{
		ByteBuffer buffer = accessor.getBuffer( obj );
		int x = ( 0xff & buffer.get( index ) );
		if ( value ) x |= mask;
		else x &= ~mask;
		buffer.put( index, ( byte ) ( 0xff & x ) );
	}

	public boolean isValidPropertyValue( Obj obj, Boolean value ) 
	{
		return true;
	}
}
