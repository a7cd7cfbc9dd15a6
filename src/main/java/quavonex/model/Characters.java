/*
 * Loads two ROM tables in one step: 256 eight-byte character names and 256 ten-byte stat records.
 * It offers name decoding and console dumps of each entry. Names are decoded from the cached
 * buffer on every call. A dump prints a zero-padded hex index, the name padded to 20 columns, and
 * the ten stat bytes in hex.
 */
package quavonex.model;

import java.nio.ByteBuffer;

public class Characters
{
	private static final int COUNT = 256;

	private static final int NAME_LENGTH = 8;
	private static final int NAME_BANK = 0xf;
	private static final int NAME_ADDRESS = 0x6ec0;
	
	private static final int STAT_LENGTH = 10;
	private static final int STAT_BANK = 0xd;
	private static final int STAT_ADDRESS = 0x6f80;
	
	public static Characters get( Saga2 rom )
	{
		return new Characters( rom );
	}
	
	private Saga2 rom;
	private ByteBuffer name, stats;
	
	private Characters( Saga2 rom )
	{
		this.rom = rom;
		
		name  = ByteBuffer.allocate( COUNT * NAME_LENGTH );
		stats = ByteBuffer.allocate( COUNT * STAT_LENGTH );
		
		rom.read( NAME_BANK, NAME_ADDRESS - 0x4000, name, name.capacity() );
		rom.read( STAT_BANK, STAT_ADDRESS - 0x4000, stats, stats.capacity() );
	}

	public String getName( int item )
	{
		// Each name occupies NAME_LENGTH bytes, so item 3 is decoded from bytes 24–31; item must
		// lie in 0–255 to stay inside the buffer.
		return ScriptUtils.decodeText( rom, name, item * NAME_LENGTH, NAME_LENGTH );
	}
	
	/**
	 * Pads with trailing spaces up to len and prints the result; a longer string is printed whole,
	 * without truncation.
	 */
	private void justify( String s, int len )
	{
		while ( s.length() < len ) s = s + " ";
		System.out.print( s );
	}
	
	/**
	 * Zero-pads the hex text to len digits, so 10 with len 3 prints "00a".
	 */
	private void printx( int n, int len )
	{
		String x = Integer.toHexString( n );
		while ( x.length() < len ) x = "0" + x;
		System.out.print( x );
	}
	
	public void dumpAll()
	{
		for ( int i = 0; i < COUNT; i++ )
			dump( i );
	}
		
	public void dump( int i )
	{
		printx( i, 3 );
		System.out.print( " " );
		justify( getName( i ), 20 );
		
		System.out.print( " ~~" );
		for ( int off = 0; off < STAT_LENGTH; off++ )
		{
			// Record i starts at i * STAT_LENGTH, so character 2 prints bytes 20–29.
			int index = i * STAT_LENGTH + off;
			int value = 0xff & stats.get( index );
			System.out.print( " " );
			printx( value, 2 );
		}
		
		System.out.println();
	}
}
