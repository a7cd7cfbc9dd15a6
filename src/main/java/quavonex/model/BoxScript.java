/*
 * Holds a four-byte header followed by a Script, placed at a bank and address with the script
 * starting four bytes after the header. The static factories return property interfaces that edit
 * the header in place through a shared accessor. Bytes 0 and 1 each pack a high-bit flag and a
 * 7-bit value, while bytes 2 and 3 are whole unsigned bytes.
 */
package quavonex.model;

import java.nio.ByteBuffer;

public class BoxScript
{
	/**
	 * The accessor holds no state, so a single instance serves every BoxScript and every property
	 * it creates.
	 */
	private static ByteBufferAccessor <BoxScript> accessor = new ByteBufferAccessor <BoxScript>() 
	{
		public ByteBuffer getBuffer( BoxScript obj ) 
		{
			return obj.header;
		}
	};
	
	public static PropertyInterface <BoxScript, Boolean> propertyAddress()
	{
		return new BitFlagPropertyInterface <BoxScript>( accessor, 0, 0x80 );
	}
	
	public static PropertyInterface <BoxScript, Boolean> propertyScroll()
	{
		return new BitFlagPropertyInterface <BoxScript>( accessor, 1, 0x80 );
	}
	
	public static PropertyInterface <BoxScript, Integer> propertyX()
	{
		return new BitFieldPropertyInterface <BoxScript>( accessor, 0, 0, 127 );
	}
	
	public static PropertyInterface <BoxScript, Integer> propertyY()
	{
		return new BitFieldPropertyInterface <BoxScript>( accessor, 1, 0, 127 );
	}
	
	public static PropertyInterface <BoxScript, Integer> propertyWidth()
	{
		return new BytePropertyInterface <BoxScript>( accessor, 2 );
	}
	
	public static PropertyInterface <BoxScript, Integer> propertyHeight()
	{
		return new BytePropertyInterface <BoxScript>( accessor, 3 );
	}
	
	private ByteBuffer header;
	private Script script;
	
	public BoxScript( Saga2 rom, int bank, int addr )
	{
		header = ByteBuffer.allocate( 4 );
		rom.read( bank, addr, header, 4 );
		script = new Script( rom, bank, addr + 4 );
	}
	
	/**
	 * Builds a new, unsaved box whose header bytes start at zero, as ByteBuffer.allocate gives.
	 */
	public BoxScript( Saga2 rom )
	{
		header = ByteBuffer.allocate( 4 );
		script = new Script( rom );
	}
	
	/**
	 * The total occupied length is the four header bytes plus the script's own size.
	 */
	public int size()
	{
		return 4 + script.size();
	}
	
	public Script getScript()
	{
		return script;
	}
	
	public ByteBuffer getHeader()
	{
		return header;
	}
	
	/**
	 * Uses the same layout as the reading constructor: the header goes at addr and the script at
	 * addr + 4.
	 */
	public void save( Saga2 rom, int bank, int addr )
	{
		rom.write( bank, addr, header, 4 );
		script.save( rom, bank, addr + 4 );
	}
}
