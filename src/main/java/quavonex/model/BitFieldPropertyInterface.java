/*
 * Reads and writes an unsigned bit field inside one byte of the buffer that the accessor returns
 * for an object. The field is mask wide and starts shift bits up. Writes keep the byte's other
 * bits. Validation checks a separate minimum–maximum range rather than the mask.
 */
package quavonex.model;

import java.nio.ByteBuffer;

class BitFieldPropertyInterface <Obj> 
extends AbstractPropertyInterface <Obj, Integer> 
{
	private ByteBufferAccessor <Obj> accessor;
	private int index, shift, mask, minimum, maximum;
	
	public BitFieldPropertyInterface( ByteBufferAccessor <Obj> accessor, int index, int shift, int mask )
	{
		// The range defaults to 0 through mask, so a mask of 127 allows 0–127.
		this( accessor, index, shift, mask, 0, mask );
	}
	
	public BitFieldPropertyInterface( ByteBufferAccessor <Obj> accessor, int index, int shift, int mask, int minimum, int maximum )
	{
		this.accessor = accessor;
		this.index = index;
		this.shift = shift;
		this.mask = mask;
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public Integer getPropertyValue( Obj obj ) 
	{
		// The 0xff keeps a negative byte from sign-extending. For example, byte 0xC5 with shift 0
		// and mask 127 reads as 0x45, which is 69.
		return ( ( 0xff & accessor.getBuffer( obj ).get( index ) ) >> shift ) & mask;
	}

	public void setPropertyValue( Obj obj, Integer value ) 
	{
		ByteBuffer buffer = accessor.getBuffer( obj );
		int x = ( 0xff & buffer.get( index ) );
		// The field bits are cleared first so the OR cannot merge old and new bits. The value is
		// masked, so 200 with mask 127 stores 72.
		x &= ~( mask << shift );
		x |= ( value & mask ) << shift;
		buffer.put( index, ( byte ) ( 0xff & x ) );
	}

	@Override
	public boolean isValidPropertyValue( Obj obj, Integer value ) 
	{
		if ( value >= minimum && value <= maximum ) return true;
		return false;
	}
}
