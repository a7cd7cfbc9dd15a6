/*
 * Holds the encoded bytes of one game text string, read from a 16-byte ROM slot, copied from a
 * buffer, or assembled from source text through the digraph table. getSource and getDescription
 * turn the bytes back into text. write pads the destination with 0xFF, and asDataSource can leave
 * off trailing 0xFF bytes.
 */
package quavonex.model;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import quavonex.model.scripting.ScriptAssembler;
import quavonex.model.scripting.ScriptAssemblerException;
import quavonex.model.scripting.ScriptDisassembler;

/**
 * GameString: an encoded string of game text, such as a warpgate name.
 *
 */
public class GameString
{
	private ByteBuffer data;
	
	public static GameString getWarp(Saga2 rom, int index)
	{
		ByteBuffer tmp = ByteBuffer.allocate(16);
		// Warp names are 16-byte records in bank 0xF from 0x36C0; index 2 reads from 0x36E0.
		rom.read(0xF, 0x36C0 + 16*index, tmp, 16);
		return new GameString(tmp);
	}
	
	public GameString(ByteBuffer data)
	{
		// Copies bytes 0 up to the source's limit and leaves the source's position at its limit.
		this.data = ByteBuffer.allocate(data.limit());
		data.position(0);
		this.data.put(data);
	}
	
	public GameString(Saga2 rom, String src) throws ScriptAssemblerException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(8);
		ScriptAssembler.assembleString(out, src, DigraphTable.get(rom));
		data = ByteBuffer.wrap(out.toByteArray());
	}
	
	
	public void write(ByteBuffer dest)
	{
		data.position(0);
		dest.position(0);
		// dest must hold at least size() bytes or put throws BufferOverflowException; the rest is
		// filled with 0xFF.
		dest.put(data);
		while (dest.hasRemaining())
			dest.put((byte)0xFF);
	}
	
	public int size()
	{
		return data.limit();
	}
	
	public String getSource(Saga2 rom)
	{
		StringBuilder b = new StringBuilder();
		ScriptDisassembler.disassembleString(b, DataSource.wrap(data), data.limit(), 
				DigraphTable.get(rom));
		while (b.length() > 0  && b.charAt(b.length()-1) == ' ')
			b.deleteCharAt(b.length()-1);
		
		return b.toString();
	}
	
	public String getDescription()
	{
		StringBuilder b = new StringBuilder();
		ScriptDisassembler.describeString(b, DataSource.wrap(data), data.limit());
		while (b.length() > 0  && b.charAt(b.length()-1) == ' ')
			b.deleteCharAt(b.length()-1);
		
		return b.toString();
	}
	
	public DataSource asDataSource(boolean chomp)
	{
		if (chomp)
		{
			int len = data.limit()-1;
			// Example: bytes 41 42 FF FF give a limit of 2, and an all-0xFF string gives 0.
			while (len >= 0 && 0xFF == (0xFF & data.get(len)))
				len--;
			return DataSource.wrapWithLimit(data, len+1, 0);
		}
		else
		{
			return DataSource.wrap(data, 0);
		}
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof GameString)
		{
			GameString o2 = (GameString)other;
			// Comparison uses capacity rather than limit, byte by byte.
			if (data.capacity() != o2.data.capacity())
				return false;
			for (int x=0; x<data.capacity(); x++)
			{
				if (data.get(x) != o2.data.get(x))
					return false;
			}
			return true;
		}
		else
			return false;
	}
}
