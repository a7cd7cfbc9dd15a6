/*
 * Holds one script as both raw bytecode and disassembled source text, keeping the two in step.
 * Loading from the ROM first disassembles from the given bank and address to learn the script's
 * length, then copies exactly that many bytes. setSource assembles text into new bytes and
 * disassembles them again, so the stored source is regenerated from the bytes rather than kept as
 * typed.
 */
package quavonex.model;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import quavonex.model.scripting.ScriptAssembler;
import quavonex.model.scripting.ScriptAssemblerException;
import quavonex.model.scripting.ScriptDisassembler;

public class Script {
	private Saga2 rom;
	private int length;
	private String source;
	private ByteBuffer data;
	
	public Script(Saga2 rom) {
		this.rom = rom;
		// Starts from a one-byte script holding 0 and disassembles it, so length and source come
		// from the disassembler.
		data = ByteBuffer.allocate(1);
		data.put(0, (byte) 0);
		StringBuilder b = new StringBuilder();
		length = ScriptDisassembler.disassemble(b, DataSource.wrap(data), 0, DigraphTable.get(rom));
		source = b.toString();
	}
	
	public Script(Saga2 rom, int bank, int addr) {
		this.rom = rom;
		DataSource indata = DataSource.wrap(rom, bank, addr);
		StringBuilder b = new StringBuilder();
		// Disassembly runs first because its return value is the script's byte length, which sizes
		// the buffer below.
		length = ScriptDisassembler.disassemble(b, indata, 0, DigraphTable.get(rom));
		source = b.toString();
		data = ByteBuffer.allocate(length);
		rom.read(bank, addr, data, length);
	}

	public int save(Saga2 rom, int bank, int addr) {
		return rom.write(bank, addr, data, length);
	}

	public String getSource() {
		return source;
	}
	
	public DataSource asDataSource() {
		return DataSource.wrap(data);
	}
	
	public int size() {
		return length;
	}
	
	public void setSource(String source) throws ScriptAssemblerException {
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		ScriptAssembler.assemble(bin, source, DigraphTable.get(rom));
		// length and data are replaced only after assemble returns, so if it throws, the old bytes
		// and source stay.
		this.length = bin.size();
		data = ByteBuffer.wrap(bin.toByteArray());
		updateSource();
	}

	private void updateSource() {
		StringBuilder b = new StringBuilder();
		ScriptDisassembler.disassemble(b, asDataSource(), 0, DigraphTable.get(rom));
		source = b.toString();
	}
}
