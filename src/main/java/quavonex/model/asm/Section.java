/*
 * Immutable record of one named region, holding a bank number, a start address and an end address.
 */
package quavonex.model.asm;

public class Section {

	public final int bank;
	public final int addr;
	public final int end;
	public final String name;
	
	public Section(int bank, int addr, int end, String name) {
		this.bank = bank;
		this.addr = addr;
		this.end = end;
		this.name = name;
	}	
}
