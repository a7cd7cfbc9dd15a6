/*
 * Holds a zero-terminated name read from ROM and renders it as text on demand, caching the decoded
 * string after the first toString.
 */
package quavonex.model.scripting;

import java.nio.ByteBuffer;

import quavonex.model.DigraphTable;
import quavonex.model.GameString;
import quavonex.model.Saga2;

public class Name {
	private ByteBuffer data;
	private String str;
	private DigraphTable digraphs;
	/**
	 * The copied length counts the terminating zero byte, so bytes X, Y, 0 give a buffer and size
	 * of 3, and save writes all three back.
	 */
	public Name(Saga2 rom,int bank,int addr) {
		int length=0;
		while(true) {
			int b=rom.readUnsignedByte(bank,addr+length);
			++length;
			if(b==0)
				break;
		}
		data=ByteBuffer.allocate(length);
		rom.read(bank,addr,data,length);
		digraphs=DigraphTable.get(rom);
	}
	public int save(Saga2 rom,int bank,int addr) {
		return rom.write(bank,addr,data,data.limit());
	}
	public int size() {
		return data.limit();
	}
	@Override public String toString() {
		decode();
		return str;
	}
	public GameString toGameString() {
		return new GameString(data);
	}
	private void decode() {
		if(str==null) {
			StringBuilder b=new StringBuilder(data.limit()*2);
			for(int i=0;i<data.limit();++i) {
				int opcode=0xff&data.get(i);
				if(opcode==0)
					break;
				ScriptDisassembler.decodeTextByte(b,opcode,digraphs);
			}
			str=b.toString();
		}
	}
}
