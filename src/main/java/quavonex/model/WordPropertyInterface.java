/*
 * Exposes an unsigned 16-bit field at a fixed byte index of a buffer that the accessor supplies
 * for each object.
 */
package quavonex.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class WordPropertyInterface<Obj> extends AbstractPropertyInterface<Obj, Integer>
{
	private ByteBufferAccessor<Obj> accessor;
	private int index;
	
	public WordPropertyInterface(ByteBufferAccessor<Obj> accessor, int index)
	{
		this.accessor = accessor;
		this.index = index;
	}
	
	@Override
	public Integer getPropertyValue(Obj obj)
	{
		ByteBuffer buffer = accessor.getBuffer(obj);
		// Reading requires little-endian order, so bytes 0x34 0x12 read as 0x1234; the mask turns
		// a negative short such as -1 into 65535.
		if (buffer.order() != ByteOrder.LITTLE_ENDIAN)
			throw new IllegalStateException();
		return 0xffff & buffer.getShort(index);
	}

	@Override
	public void setPropertyValue(Obj obj, Integer value)
	{
		accessor.getBuffer(obj).putShort(index, (short)(0xffff & value));
	}

	@Override
	public boolean isValidPropertyValue(Obj obj, Integer value)
	{
		if (value < 0 || value > 0xffff)
			return false;
		return true;
	}
}
