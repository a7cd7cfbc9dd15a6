/*
 * Turns a ROM image into assembler source: a shared include with the memory map and variable
 * defines, a data file that places data labels, and one file per section group holding
 * disassembled code. Each section is decoded in one forward pass that appends Instruction records
 * to a per-section State; data runs, jump tables and the inline arguments after a far call are
 * checked before any opcode decoding. Jumps whose targets have no symbol are grouped by target
 * address into JR records. After the pass, those records are sorted into forward and backward
 * jumps and given anonymous "+"/"-" levels where one or two suffice, or numbered _L labels
 * otherwise, before the records are printed with the labels substituted.
 */
package quavonex.model.asm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import quavonex.model.Saga2;

public class AsmDisassembler {
	/**
	 * Holds the decode results of one section; address is the first byte of the current decode
	 * step and is read by each Instruction created during that step.
	 */
	private static class State {
		public Symbols sym;
		public int address;
		public List<Instruction> instructions;
		/**
		 * Maps an instruction's start address to its record, so a jump target can be checked for
		 * whether it begins a decoded instruction.
		 */
		public TreeMap<Integer, Instruction> instructionMap;
		/**
		 * Holds jump targets that lack a symbol, keyed by target address and shared by every jump
		 * to that address.
		 */
		public TreeMap<Integer, JR> jrs;
		
		public State(Symbols sym) {
			this.sym = sym;
			this.instructions = new ArrayList<>();
			this.instructionMap = new TreeMap<>();
			this.jrs = new TreeMap<>();
		}
	}

	/**
	 * Collects every jump to one target address; pmlevel 0 means no anonymous level has been
	 * chosen yet.
	 */
	private static class JR {
		public int target;
		public List<Instruction> source;
		public boolean minus;
		public boolean plus;
		public int pmlevel;
		public TreeSet<Integer> excludedLevels;

		public JR(int target) {
			this.target = target;
			this.source = new ArrayList<>();
			this.minus = false;
			this.plus = false;
			this.pmlevel = 0;
		}

		/**
		 * Marks the target as plus when every source lies before it, or as minus when every source
		 * lies after it. Any "jp" source, or a mix of sources on both sides, leaves both flags
		 * false, so the target later gets a numbered label. A source located exactly at the target
		 * clears both flags. excludedLevels is created only for plus or minus targets, because
		 * only those are used by the level passes.
		 */
		public void resolve() {
			boolean all_earlier = true;
			boolean all_later = true;
			boolean jp = false;
			for (Instruction src : source) {
				if (src.op.equals("jp")) {
					jp = true;
					break;
				}
				if (src.address <= target) {
					all_later = false;
				}
				if (src.address >= target) {
					all_earlier = false;
				}
				if (!all_later && !all_earlier) {
					break;
				}
			}
			if (!jp) {
				if (all_earlier) {
					plus = true;
				} else if (all_later) {
					minus = true;
				}
			}
			if (plus || minus) {
				excludedLevels = new TreeSet<>();
			}
		}
	}

	private static class Instruction {
		public int address;
		public String op;
		public String[] args;
		/**
		 * Index of the argument to be replaced by a generated label, or -1 when there is none.
		 */
		private int jrindex;
		private JR jr;
		private boolean farcall;
		private String comment;

		public Instruction(State state, String op, String[] args) {
			this.address = state.address;
			this.op = op;
			this.args = args;
			this.jrindex = -1;
		}

		/**
		 * Decodes a relative jump whose operand is at addr. The target is measured from the byte
		 * after the operand; for example, an operand at $4001 holding $fe (-2) gives $4001 + 1 - 2
		 * = $4000.
		 */
		public void jr(State state, int index, Saga2 rom, int bank, int addr) {
			int offset = (byte)readUnsignedByte(rom, bank, addr);
			int target = addr + 1 + offset;
			String symbol = state.sym.getSymbol(bank, target);
			if (symbol != null) {
				args[index] = symbol;
			} else {
				JR jr = state.jrs.get(target);
				if (jr == null) {
					jr = new JR(target);
					state.jrs.put(target, jr);
				}
				// Until a label is chosen, the argument holds the raw signed displacement, such as
				// "-$02", and that text is printed if the target never gets a label.
				args[index] = decode_signed_immediate(state, rom, bank, addr, false);
				jr.source.add(this);
				jrindex = index;
				this.jr = jr;
			}
		}

		/**
		 * Absolute variant of jr: the target is the operand word, and a name may also come from a
		 * RAM variable through decode_absolute_address_s.
		 */
		public void jp(State state, int index, Saga2 rom, int bank, int addr) {
			int target = readUnsignedWord(rom, bank, addr);
			String symbol = decode_absolute_address_s(state, rom, bank, addr);
			if (symbol != null) {
				args[index] = symbol;
			} else {
				JR jr = state.jrs.get(target);
				if (jr == null) {
					jr = new JR(target);
					state.jrs.put(target, jr);
				}
				args[index] = decode_immediate16(state, rom, bank, addr);
				jr.source.add(this);
				jrindex = index;
				this.jr = jr;
			}
		}
		
		/**
		 * Only marks the call as far; the following loop iteration reads this flag and decodes the
		 * three bytes after the call as inline data.
		 */
		public void call(State state, int index, Saga2 rom, int bank, int addr) {
			int x = readUnsignedWord(rom, bank, addr);
			args[index] = decode_absolute_address(state, rom, bank, addr);
			farcall = state.sym.isFarCall(bank, x);
		}
		
		public void comment(String comment) {
			this.comment = comment;
		}
		
		public boolean isFarCall() {
			return farcall;
		}

		public boolean isNop() {
			return op.equals("nop");
		}
	}
	
	/**
	 * Writes common.i, data.s and one .s file per section group; CREATE_NEW makes each write fail
	 * if the file already exists.
	 */
	public static void disassemble(Saga2 rom, Path out) throws IOException {
		StringBuilder s = new StringBuilder();
		s.append(".memorymap\n" + 
				"  slotsize $4000\n" + 
				"  defaultslot 0\n" + 
				"  slot 0 $0000\n" + 
				"  slot 1 $4000\n" +
				".endme\n\n");
		
		s.append(".rombanksize $4000\n"
				+ ".rombanks $10\n"
				+ "\n");
		
		s.append(".background \"../"); 
		s.append(rom.getName());
		s.append("\"");
		s.append("\n\n");
		
		s.append(".computegbchecksum\n\n");
		

		// The same Symbols instance is used for the variable defines, the data labels and every
		// section, so all the files agree on names.
		Symbols sym = new Symbols();
		List<Symbols.Variable> vars = sym.getVariables();
		if (vars.size() > 0) {
			for (Symbols.Variable var : vars) {
				s.append(".define ");
				s.append(var.symbol);
				s.append(" ");
				s.append(String.format("$%04x", var.address));
				s.append("\n");
			}
			s.append("\n");
		}
		
		// The header and variable defines are written first; every other file starts by including
		// this one.
		Files.write(out.resolve("common.i"), Arrays.asList(s.toString()), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
		
		s.setLength(0);
		s.append(".include \"common.i\"\n\n");
		
		int bank = -1;
		for (int offset : sym.getData()) {
			// Splits a flat ROM offset into a bank and a CPU address. For example, offset $1a234
			// gives bank 6 and address $4000 + $2234 = $6234, while bank 0 keeps the offset as its
			// address.
			int databank = offset / 0x4000;
			int address = databank == 0 ? offset : 0x4000 + (offset % 0x4000);
			// A new .bank line is written only when the bank changes from the previous entry; bank
			// 0 maps to slot 0 and every other bank to slot 1.
			if (bank != databank) {
				bank = databank;
				s.append(String.format(".bank $%02x slot %d\n", bank, bank == 0 ? 0 : 1));
			}
			s.append(String.format(".orga $%04x\n%s:\n", address, sym.getSymbol(bank, address)));
		}
		s.append("\n");
		Files.write(out.resolve("data.s"), Arrays.asList(s.toString()), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
		
		// Each group becomes one file, and its sections are disassembled into it in list order.
		for (SectionGroup g : SectionGroup.asm_groups) {
			s.setLength(0);
			s.append(".include \"common.i\"\n\n");
			for (Section section : g.sections) {
				disassemble(s, sym, rom, section.bank, section.addr, section.end, section.name);
				s.append("\n");
			}
			Files.write(out.resolve(g.name + ".s"), Arrays.asList(s.toString()), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
		}
	}
	
	/**
	 * Decodes bytes from start to end, both inclusive, in one bank, then assigns jump labels and
	 * appends a WLA section to s.
	 */
	public static void disassemble(StringBuilder s, Symbols sym, Saga2 rom, int bank, int start, int end, String name) {
		State state = new State(sym);
		// end is inclusive on entry; after the increment it is exclusive and size is the byte
		// count. For example, start $4000 and end $40ff give size $100.
		end++;
		int size = end - start;
		for (int addr = start; addr < end; ) {
			state.address = addr;
			// The byte is read as an opcode before the data and jump-table checks, so those checks
			// test addr - 1 and must rewind or reuse that byte.
			int opcode = readUnsignedByte(rom, bank, addr++);
			if (sym.isDB(bank, addr - 1)) {
				Symbols.DataFormat format = sym.getFormat(bank, addr - 1);
				// The offset is how far this byte lies into its data run. Subtracting the pattern
				// widths cyclically finds the width that applies here: with widths {2,1} and
				// offset 3, 3-2=1 gives index 1, then 1-1=0 gives index 2, which wraps to 0, so
				// the width is 2.
				int offset = sym.getDBOffset(bank, addr - 1);
				int[] widths = format.width;
				int width_index = 0;
				while (offset > 0) {
					offset -= widths[width_index];
					width_index++;
					if (width_index >= widths.length) {
						width_index -= widths.length;
					}
				}

				int width = widths[width_index];
				int directivewidth, commentwidth = 0;
				// A multi-width pattern emits one value per line, sized by the pattern entry. A
				// single width instead gives the number of values on the line.
				if (widths.length > 1) {
					directivewidth = width;
					width = 1;
				} else {
					switch (format.directive) {
					case ".db": directivewidth = 1; break;
					case ".dw": directivewidth = 2; break;
					// .dl values are printed as three .db bytes each. When exactly one value is on
					// the line, it also gets a decimal comment.
					case ".dl": directivewidth = 1;
								width *= 3;
								if (width == 3) {
									commentwidth = 3;
								}
								break;
					default: throw new IllegalStateException();
					}
				}
				
				String formatstr;
				// The hex digit count follows the value size, so directivewidth 2 gives "$%04x".
				// .dl bytes are always printed as hex.
				if (format.radix == 16 || format.directive.equals(".dl")) {
					formatstr = String.format("$%%0%dx", directivewidth * 2);
				} else if (format.radix == 10) {
					formatstr = "%d";
				} else {
					throw new IllegalStateException();
				}

				List<String> args = new ArrayList<>(width);
				String comment = null;
				// Rewinds so the value loop re-reads the byte already consumed as an opcode.
				addr--;
				for (int i = 0; i < width; i++) {
					int y = 0;
					int base = addr;
					for (int j = 0; j < directivewidth; j++) {
						// Assembles the value little-endian: bytes $34 then $12 give $1234.
						y |= readUnsignedByte(rom, bank, addr++) << (j * 8);
					}
					if (commentwidth > 0 && (i % commentwidth) == 0) {
						comment = String.format("%d", readUnsignedThreeByteInteger(rom, bank, base));
					}
					String ref = sym.getReference(bank, base, y);
					if (ref != null) {
						args.add(ref);
					} else {
						args.add(String.format(formatstr, y));
					}
					// Ends the line early where the data run ends, so code that follows is not
					// swallowed; addr is left at the first unread byte.
					if (!sym.isDB(bank, addr)) {
						break;
					}
				}
				String[] argarray = args.toArray(new String[args.size()]);
				String directive = format.directive;
				// A two-byte entry from a multi-width pattern is printed as .dw, whatever
				// directive the format names.
				if (widths.length > 1 && directivewidth == 2) {
					directive = ".dw";
				}
				if (directive.equals(".dl")) {
					instruction(state, ".db", argarray).comment(comment);
				} else {
					instruction(state, directive, argarray);
				}
				continue;
			} else if (sym.isJumpTable(bank, addr - 1)) {
				// The table entry starts at the byte already read as an opcode. It is named by a
				// symbol, then by a reference, then as hex, and the addr++ consumes its second
				// byte.
				int j = readUnsignedWord(rom, bank, addr - 1);
				String arg = sym.getSymbol(bank, j);
				if (arg == null) {
					arg = sym.getReference(bank, addr - 1, j);
				}
				if (arg == null) {
					arg = String.format("$%04x", j);
				}
				instruction(state, ".addr", arg);
				addr++;
				continue;
			}

			// The three bytes after a far call are its inline argument. With the opcode read at A,
			// the word is read at A and the bank byte at A+2, leaving addr at A+3.
			if (state.instructions.size() > 0 && state.instructions.get(state.instructions.size() - 1).isFarCall()) {
				int faraddr = readUnsignedWord(rom, bank, addr++ - 1);
				int farbank = readUnsignedByte(rom, bank, addr++);
				String symbol = sym.getSymbol(farbank, faraddr);
				if (symbol == null) {
					instruction(state, ".addr", String.format("$%04x", faraddr));
					instruction(state, ".db", String.format("$%02x", farbank));
				} else {
					instruction(state, ".addr", symbol);
					// A named target below $4000 gets the fixed bank byte $01; other named targets
					// use ":" + symbol, which asks the assembler for the symbol's bank.
					if (faraddr < 0x4000) {
						instruction(state, ".db", "$01");
					} else {
						instruction(state, ".db", ":" + symbol);
					}
				}
				continue;
			}
			// Bits 3-5 select the destination and bits 0-2 the source; $78 gives ($38 >> 3) = 7
			// and 0, which is "ld a, b". $76 is left out of this range because it is halt.
			if ((opcode >= 0x40) && (opcode <= 0x7f) && (opcode != 0x76)) {
				instruction(state, "ld", decode_register((opcode - 0x40) >> 3), decode_register(opcode & 0x7));
				// LD r, r
			} else if (opcode >= 0x80 && opcode <= 0xbf) {
				// 8 bit arithmetic
				String op;
				// Bits 3-5 select the operation; for example, $a8 gives ($28 >> 3) = 5, which is
				// xor with register b.
				switch ((opcode - 0x80) >> 3) {
				case 0: op = "add"; break; // ADD A, r
				case 1: op = "adc"; break; // ADC A, r
				case 2: op = "sub"; break; // SUB A, r
				case 3: op = "sbc"; break; // SBC A, r
				case 4: op = "and"; break; // AND A, r
				case 5: op = "xor"; break; // XOR A, r
				case 6: op = "or"; break; // OR A, r
				case 7: op = "cp"; break; // CP A, r
				default: throw new IllegalStateException();
				}
				instruction(state, op, "a", decode_register(opcode & 0x7));
			} else if (opcode == 0xcb) {
				// The second byte after the $cb prefix selects the operation.
				opcode = readUnsignedByte(rom, bank, addr++);
				if (opcode <= 0x3f) {
					String op;
					switch (opcode >> 3) {
					case 0: op = "rlc"; break; // RLC
					case 1: op = "rrc"; break; // RRC
					case 2: op = "rl"; break; // RL
					case 3: op = "rr"; break; // RR
					case 4: op = "sla"; break; // SLA
					case 5: op = "sra"; break; // SRA
					case 6: op = "swap"; break; // SWAP
					case 7: op = "srl"; break; // SRL
					default: throw new IllegalStateException();
					}
					instruction(state, op, decode_register(opcode & 0x7));
				} else {
					String op;
					// $40-$7f selects bit, $80-$bf res and $c0-$ff set. $7e gives bit ($7e >> 3) &
					// 7 = 7 on (hl).
					switch ((opcode - 0x40) >> 6) {
					case 0: op = "bit"; break;
					case 1: op = "res"; break;
					case 2: op = "set"; break;
					default: throw new IllegalStateException();
					}
					instruction(state, op, String.valueOf((opcode >> 3) & 0x7), decode_register(opcode & 0x7));
				}
			} else switch(opcode) {
			case 0x00: instruction(state, "nop"); break;
			case 0x01: instruction(state, "ld", "bc", decode_immediate16(state, rom, bank, addr)); addr+=2; break;
			case 0x02: instruction(state, "ld", "(bc)", "a"); break;
			case 0x03: instruction(state, "inc", "bc"); break;
			case 0x04: instruction(state, "inc", "b"); break;
			case 0x05: instruction(state, "dec", "b"); break;
			case 0x06: instruction(state, "ld", "b", decode_immediate(state, rom, bank, addr++)); break;
			case 0x07: instruction(state, "rlca"); break;
			case 0x08: instruction(state, "ld", decode_address16(state, rom, bank, addr), "sp"); addr+=2; break;
			case 0x09: instruction(state, "add", "hl", "bc"); break;
			case 0x0a: instruction(state, "ld", "a", "(bc)"); break;
			case 0x0b: instruction(state, "dec", "bc"); break;
			case 0x0c: instruction(state, "inc", "c"); break;
			case 0x0d: instruction(state, "dec", "c"); break;
			case 0x0e: instruction(state, "ld", "c", decode_immediate(state, rom, bank, addr++)); break;
			case 0x0f: instruction(state, "rrca"); break;
	
			case 0x10: instruction(state, "stop"); break;
			case 0x11: instruction(state, "ld", "de", decode_immediate16(state, rom, bank, addr)); addr+=2; break;
			case 0x12: instruction(state, "ld", "(de)", "a"); break;
			case 0x13: instruction(state, "inc", "de"); break;
			case 0x14: instruction(state, "inc", "d"); break;
			case 0x15: instruction(state, "dec", "d"); break;
			case 0x16: instruction(state, "ld", "d", decode_immediate(state, rom, bank, addr++)); break;
			case 0x17: instruction(state, "rla"); break;
			// "[jr]" is a placeholder that jr() overwrites. The post-increment passes the operand
			// address and then skips the operand.
			case 0x18: instruction(state, "jr", "[jr]").jr(state, 0, rom, bank, addr++); break;
			case 0x19: instruction(state, "add", "hl", "de"); break;
			case 0x1a: instruction(state, "ld", "a", "(de)"); break;
			case 0x1b: instruction(state, "dec", "de"); break;
			case 0x1c: instruction(state, "inc", "e"); break;
			case 0x1d: instruction(state, "dec", "e"); break;
			case 0x1e: instruction(state, "ld", "e", decode_immediate(state, rom, bank, addr++)); break;
			case 0x1f: instruction(state, "rra"); break;
	
			case 0x20: instruction(state, "jr", "nz", "[jr]").jr(state, 1, rom, bank, addr++); break;
			case 0x21: instruction(state, "ld", "hl", decode_immediate16(state, rom, bank, addr)); addr+=2; break;
			case 0x22: instruction(state, "ldi", "(hl)", "a"); break;
			case 0x23: instruction(state, "inc", "hl"); break;
			case 0x24: instruction(state, "inc", "h"); break;
			case 0x25: instruction(state, "dec", "h"); break;
			case 0x26: instruction(state, "ld", "h", decode_immediate(state, rom, bank, addr++)); break;
			case 0x27: instruction(state, "daa"); break;
	
			case 0x28: instruction(state, "jr", "z", "[jr]").jr(state, 1, rom, bank, addr++); break;
			case 0x29: instruction(state, "add", "hl", "hl"); break;
			case 0x2a: instruction(state, "ldi", "a", "(hl)"); break;
			case 0x2b: instruction(state, "dec", "hl"); break;
			case 0x2c: instruction(state, "inc", "l"); break;
			case 0x2d: instruction(state, "dec", "l"); break;
			case 0x2e: instruction(state, "ld", "l", decode_immediate(state, rom, bank, addr++)); break;
			case 0x2f: instruction(state, "cpl"); break;
	
			case 0x30: instruction(state, "jr", "nc", "[jr]").jr(state, 1, rom, bank, addr++); break;
			case 0x31: instruction(state, "ld", "sp", decode_immediate16(state, rom, bank, addr)); addr+=2; break;
			case 0x32: instruction(state, "ldd", "(hl)", "a"); break;
			case 0x33: instruction(state, "inc", "sp"); break;
			case 0x34: instruction(state, "inc", "(hl)"); break;
			case 0x35: instruction(state, "dec", "(hl)"); break;
			case 0x36: instruction(state, "ld", "(hl)", decode_immediate(state, rom, bank, addr++)); break;
			case 0x37: instruction(state, "scf"); break;
	
			case 0x38: instruction(state, "jr", "c", "[jr]").jr(state, 1, rom, bank, addr++); break;
			case 0x39: instruction(state, "add", "hl", "sp"); break;
			case 0x3a: instruction(state, "ldd", "a", "(hl)"); break;
			case 0x3b: instruction(state, "dec", "sp"); break;
			case 0x3c: instruction(state, "inc", "a"); break;
			case 0x3d: instruction(state, "dec", "a"); break;
			case 0x3e: instruction(state, "ld", "a", decode_immediate(state, rom, bank, addr++)); break;
			case 0x3f: instruction(state, "ccf"); break;
	
			// x40 - x7f LD r, r covered above
			case 0x76: instruction(state, "halt"); break;
	
			// x80 - xbf 8 bit arithmetic covered above
		
			case 0xc0: instruction(state, "ret", "nz"); break;
			case 0xc1: instruction(state, "pop", "bc"); break;
			// jp reads its word at addr, so addr is advanced by 2 only after the call.
			case 0xc2: instruction(state, "jp", "nz", "[jp]").jp(state, 1, rom, bank, addr); addr+=2; break;
			case 0xc3: instruction(state, "jp", "[jp]").jp(state, 0, rom, bank, addr); addr+=2; break;
			case 0xc4: instruction(state, "call", "nz", "[call]").call(state, 1, rom, bank, addr); addr+=2; break;
			case 0xc5: instruction(state, "push", "bc"); break;
			case 0xc6: instruction(state, "add", "a", decode_immediate(state, rom, bank, addr++)); break;
			case 0xc7: instruction(state, "rst", "$00"); break;
			
			case 0xc8: instruction(state, "ret", "z"); break;
			case 0xc9: instruction(state, "ret"); break;
			case 0xca: instruction(state, "jp", "z", "[jp]").jp(state, 1, rom, bank, addr); addr+=2; break;
			// cb handled above
			case 0xcc: instruction(state, "call", "z", "[call]").call(state, 1, rom, bank, addr); addr+=2; break;
			case 0xcd: instruction(state, "call", "[call]").call(state, 0, rom, bank, addr); addr+=2; break;
			case 0xce: instruction(state, "adc", "a", decode_immediate(state, rom, bank, addr++)); break;
			case 0xcf: instruction(state, "rst", "$08"); break;
	
			case 0xd0: instruction(state, "ret", "nc"); break;
			case 0xd1: instruction(state, "pop", "de"); break;
			case 0xd2: instruction(state, "jp", "nc", "[jp]").jp(state, 1, rom, bank, addr); addr+=2; break;
			// dx3 illegal instruction xd3
			case 0xd4: instruction(state, "call", "nc", "[call]").call(state, 1, rom, bank, addr); addr+=2; break;
			case 0xd5: instruction(state, "push", "de"); break;
			case 0xd6: instruction(state, "sub", "a", decode_immediate(state, rom, bank, addr++)); break;
			case 0xd7: instruction(state, "rst", "$10"); break;
	
			case 0xd8: instruction(state, "ret", "c"); break;
			case 0xd9: instruction(state, "reti"); break;
			case 0xda: instruction(state, "jp", "c", "[jp]").jp(state, 1, rom, bank, addr); addr+=2; break;
			// dxb illegal instruction xdb
			case 0xdc: instruction(state, "call", "c", "[call]").call(state, 1, rom, bank, addr); addr+=2; break;
			// dxd illegal instruction xdd
			case 0xde: instruction(state, "sbc", "a", decode_immediate(state, rom, bank, addr++)); break;
			case 0xdf: instruction(state, "rst", "$18"); break;
	
			case 0xe0: instruction(state, "ldh", decode_hram(state, rom, bank, addr++), "a"); break;
			case 0xe1: instruction(state, "pop", "hl"); break;
			case 0xe2: instruction(state, "ldh", "(c)", "a"); break;
			// ex3 illegal instruction xe3
			// ex4 illegal instruction xe4
			case 0xe5: instruction(state, "push", "hl"); break;
			case 0xe6: instruction(state, "and", "a", decode_immediate(state, rom, bank, addr++)); break;
			case 0xe7: instruction(state, "rst", "$20"); break;
	
			// Prints the signed byte without a "+" for positive values, such as "$05" or "-$03".
			case 0xe8: instruction(state, "add", "sp", decode_signed_immediate(state, rom, bank, addr++, false)); break;
			case 0xe9: instruction(state, "jp", "(hl)"); break;
			case 0xea: instruction(state, "ld", decode_address16(state, rom, bank, addr), "a"); addr+=2; break;
			// exb ILLEGAL INSTRUCTION xeb
			// exc illegal instruction xec
			// exd illegal instruction xed
			case 0xee: instruction(state, "xor", "a", decode_immediate(state, rom, bank, addr++)); break;
			case 0xef: instruction(state, "rst", "$28"); break;
	
			case 0xf0: instruction(state, "ldh", "a", decode_hram(state, rom, bank, addr++)); break;
			case 0xf1: instruction(state, "pop", "af"); break;
			case 0xf2: instruction(state, "ldh", "a", "(c)"); break;
			case 0xf3: instruction(state, "di"); break;
			// fx4 illegal instruction xf4
			case 0xf5: instruction(state, "push", "af"); break;
			case 0xf6: instruction(state, "or", "a", decode_immediate(state, rom, bank, addr++)); break;
			case 0xf7: instruction(state, "rst", "$30"); break;
	
			// The sign flag produces an explicit "+", so a byte of $05 prints "sp+$05" and $fb
			// prints "sp-$05".
			case 0xf8: instruction(state, "ld", "hl", "sp" + decode_signed_immediate(state, rom, bank, addr++, true)); break;
			case 0xf9: instruction(state, "ld", "sp", "hl"); break;
			case 0xfa: instruction(state, "ld", "a", decode_address16(state, rom, bank, addr)); addr+=2; break;
			case 0xfb: instruction(state, "ei"); break;
			// fxc illegal instruction xfc
			// fxd illegal instruction xfd
			case 0xfe: instruction(state, "cp", "a", decode_immediate(state, rom, bank, addr++)); break;
			case 0xff: instruction(state, "rst", "$38"); break;
			// Any opcode without a case, such as $d3, stops the disassembly and reports the
			// address of the opcode byte.
			default: throw new IllegalStateException(String.format("at $%04x: $%02x", addr - 1, opcode));
			}
		}

		// Every JR is resolved before the level passes, because those passes read the plus, minus
		// and excludedLevels set here.
		List<JR> jrlist = new ArrayList<>(state.jrs.size());
		for (JR jr : state.jrs.values()) {
			jr.resolve();
			jrlist.add(jr);
		}
		
		// Gives backward jumps a "-" or "--" label. Any backward target lying between this jump's
		// target and the jump itself, the jump's own line included, could shadow ours. So a level
		// already taken there is excluded, and targets there that have no level yet are told to
		// avoid the level chosen here.
		for (int i = 0; i < state.instructions.size(); i++) {
			Instruction instr = state.instructions.get(i);
			if (instr.jr != null && instr.jr.minus) {
				List<JR> unresolved = new ArrayList<>();
				for (int k = i;	k >= 0; k--) {
					Instruction instr2 = state.instructions.get(k);
					if (instr2.address <= instr.jr.target) {
						break;
					}
					JR jr = state.jrs.get(instr2.address);
					if (jr != null && jr.minus) {
						if (jr.pmlevel > 0) {
							instr.jr.excludedLevels.add(jr.pmlevel);							
						} else if (jr.pmlevel == 0) {
							unresolved.add(jr);
						}
					} 
				}
				// Chooses the smallest level not excluded. Only levels 1 and 2 are stored;
				// otherwise pmlevel stays as it was, and 0 leads to an _L label. For example, with
				// "-" at $4010 used by a jump at $4020, a later jump from $4030 to $4005 walks
				// past $4010, excludes level 1, and so gets "--" at $4005.
				int level = 1;
				for (level = 1; instr.jr.excludedLevels.contains(level); level++) ;
				if (level <= 2) {
					instr.jr.pmlevel = level;
					for (JR jr2 : unresolved) {
						jr2.excludedLevels.add(level);
					}
				}
			}
		}
		
		// The forward pass walks from the instruction after the jump up to just before its target.
		// For example, a jump at $4000 to $4010 gets "+", and a jump at $4005 to $4020 then passes
		// the "+" at $4010 and takes "++".
		for (int i = 0; i < state.instructions.size(); i++) {
			Instruction instr = state.instructions.get(i);
			if (instr.jr != null && instr.jr.plus) {
				List<JR> unresolved = new ArrayList<>();
				for (int k = i + 1; k < state.instructions.size(); k++) {
					Instruction instr2 = state.instructions.get(k);
					if (instr2.address >= instr.jr.target) {
						break;
					}
					JR jr = state.jrs.get(instr2.address);
					if (jr != null && jr.plus) {
						if (jr.pmlevel > 0) {
							instr.jr.excludedLevels.add(jr.pmlevel);							
						} else if (jr.pmlevel == 0) {
							unresolved.add(jr);
						}
					} 
				}
				int level = 1;
				// A JR shared by several jumps is visited once per source. Because excludedLevels
				// only grows, a later visit can only raise the level.
				for (level = 1; instr.jr.excludedLevels.contains(level); level++) ;
				if (level <= 2) {
					instr.jr.pmlevel = level;
					for (JR jr2 : unresolved) {
						jr2.excludedLevels.add(level);
					}
				}
			}
		}

		Map<Integer, String> labels = new TreeMap<>();
		int labelindex = 0;
		String[] minus = new String[] { "-", "--" };
		String[] plus = new String[] { "+", "++" };
		for (JR jr : state.jrs.values()) {
			// Only targets that begin a decoded instruction in this section get a label. Other
			// jumps keep the fallback text produced at decode time.
			if (state.instructionMap.containsKey(jr.target)) {
				if (jr.minus && jr.pmlevel > 0) {
					labels.put(jr.target, minus[jr.pmlevel - 1]);
				} else if (jr.plus && jr.pmlevel > 0) {
					labels.put(jr.target, plus[jr.pmlevel - 1]);
				} else {
					// Numbered labels follow ascending target address and restart at _L000 in each
					// call.
					labels.put(jr.target, String.format("_L%03d", labelindex++));
				}
			}
		}
		
		s.append(String.format(".bank $%02x slot %d\n.orga $%04x\n\n", bank, bank == 0 ? 0 : 1, start));
		s.append(String.format(".section \"%s\" size $%04x overwrite\n\n", name, size));
		
		boolean skipped = false;
		for (Instruction instr : state.instructions) {
			// Bytes flagged as skipped must have decoded as nop, otherwise decoding throws. They
			// are not printed, and the next printed line gets an .orga so its address still
			// matches.
			if (sym.isSkip(bank, instr.address)) {
				if (instr.isNop()) {
					skipped = true;
				} else {
					throw new IllegalStateException(String.format("expected nop at $%04x", instr.address));
				}
			} else {
				if (skipped || sym.isForceAddr(bank, instr.address)) {
					s.append(String.format(".orga $%04x\n", instr.address));
				}
				skipped = false;

				// A symbol from Symbols takes precedence over a generated label.
				String label = sym.getSymbol(bank, instr.address);
				if (label == null) {
					label = labels.get(instr.address);
				}
				if (label != null) {
					// Anonymous labels share the instruction's line, padded to four columns. Named
					// labels get a line of their own, followed by the indent.
					switch (label) {
					case "+": s.append("+   "); break;
					case "++": s.append("++  "); break;
					case "-": s.append("-   "); break;
					case "--": s.append("--  "); break;
					default: s.append(label); s.append(":\n    "); break;
					}
				} else {
					s.append("    ");
				}
				s.append(instr.op);
				for (int i = 0; i < instr.args.length; i++) {
					if (i > 0) {
						s.append(",");
					}
					s.append(" ");
					// The jump argument is replaced by its target's label when one was assigned.
					if (i == instr.jrindex) {
						String arg = labels.get(instr.jr.target);
						if (arg == null) {
							s.append(instr.args[i]);
						} else {
							s.append(arg);
						}
					} else {
						s.append(instr.args[i]);
					}
				}
				if (instr.comment != null) {
					s.append(" ; ");
					s.append(instr.comment);
				}
				s.append("\n");
			}
		}
		s.append("\n.ends\n");
	}
	
	/**
	 * Maps the 3-bit register field used by LD, arithmetic and $cb opcodes; field 6 is the memory
	 * operand (hl).
	 */
	private static String decode_register(int r) {
		switch (r) {
		case 0: return "b";
		case 1: return "c";
		case 2: return "d";
		case 3: return "e";
		case 4: return "h";
		case 5: return "l";
		case 6: return "(hl)";
		case 7: return "a";
		default: throw new IllegalStateException();
		}
	}

	/**
	 * Records the instruction at state.address in both the ordered list and the address map. Every
	 * instruction created in the same decode step gets that same address.
	 */
	private static Instruction instruction(State state, String name, String... args) {
		Instruction instr = new Instruction(state, name, args);
		state.instructions.add(instr);
		state.instructionMap.put(instr.address, instr);
		return instr;
	}

	/**
	 * Prefers a reference name for the byte at this operand position, falling back to two-digit
	 * hex.
	 */
	private static String decode_immediate(State state, Saga2 rom, int bank, int addr) {
		int x = readUnsignedByte(rom, bank, addr);
		String ref = state.sym.getReference(bank, addr, x);
		if (ref != null) {
			return ref;
		}
		return String.format("$%02x", x);
	}

	/**
	 * Interprets the byte as two's complement; $fe becomes -2 and prints "-$02".
	 */
	private static String decode_signed_immediate(State state, Saga2 rom, int bank, int addr, boolean s) {
		int value = (byte)readUnsignedByte(rom, bank, addr);
		return value >= 0 ? (s ? String.format("+$%02x", value) : String.format("$%02x", value)) : String.format("-$%02x", -value);
	}

	private static String decode_address8(State state, Saga2 rom, int bank, int addr) {
		return "(" + decode_immediate(state, rom, bank, addr) + ")";
	}
	
	/**
	 * Operand byte $80 gives $ff80. A name is taken from a variable at that address, or "+1" is
	 * added when the previous address starts a two-byte variable; otherwise the operand is printed
	 * as a plain parenthesized immediate.
	 */
	private static String decode_hram(State state, Saga2 rom, int bank, int addr) {
		int hramAddr = 0xff00 + readUnsignedByte(rom, bank, addr);
		Symbols.Variable var = state.sym.getVariable(hramAddr);
		int offset = 0;
		if (var == null) {
			// second byte of a word variable
			offset = 1;
			var = state.sym.getVariable(hramAddr - 1);
			if (var != null && var.size != 2) {
				var = null;
			}
		}
		if (var == null) {
			return decode_address8(state, rom, bank, addr);
		}
		String result = "(<" + var.symbol;
		if (offset > 0) {
			result += "+" + offset;
		}
		return result + ")";
	}

	private static String decode_address16(State state, Saga2 rom, int bank, int addr) {
		return "(" + decode_absolute_address(state, rom, bank, addr) + ")";
	}
	
	private static String decode_immediate16(State state, Saga2 rom, int bank, int addr) {
		int x = readUnsignedWord(rom, bank, addr);
		String ref = state.sym.getReference(bank, addr, x);
		if (ref != null) {
			return ref;
		}
		return String.format("$%04x", x);
	}
	
	private static String decode_absolute_address(State state, Saga2 rom, int bank, int addr) {
		String result = decode_absolute_address_s(state, rom, bank, addr);
		if (result == null) {
			return decode_immediate16(state, rom, bank, addr);
		}
		return result;
	}
		
	/**
	 * Returns null when no name fits, so callers can choose their own fallback. For example, $c0a1
	 * next to a two-byte variable at $c0a0 yields that variable's name plus "+1".
	 */
	private static String decode_absolute_address_s(State state, Saga2 rom, int bank, int addr) {
		int x = readUnsignedWord(rom, bank, addr);
		String symbol = null;
		// RAM addresses, or the switchable bank area when disassembling bank 0
		if (x >= 0x4000 && (x >= 0x8000 || bank <= 0)) {
			Symbols.Variable var = state.sym.getVariable(x);
			int offset = 0;
			if (var == null) {
				offset = 1;
				var = state.sym.getVariable(x - 1);
				if (var == null || var.size != 2) {
					var = null;
				}
			}
			if (var != null) {
				if (offset > 0) {
					symbol = var.symbol + "+" + offset;
				} else {
					symbol = var.symbol;
				}
			}
		} else {
			symbol = state.sym.getSymbol(bank, x);
		}
		return symbol;
	}
	
	/**
	 * Converts a CPU address to an offset within the bank: bank 0 is used as is, and other banks
	 * subtract $4000, so $4123 in bank 3 becomes offset $0123.
	 */
	private static int readUnsignedByte(Saga2 rom, int bank, int addr) {
		return rom.readUnsignedByte(bank, bank == 0 ? addr : addr - 0x4000);
	}

	private static int readUnsignedWord(Saga2 rom, int bank, int addr) {
		return rom.readUnsignedWord(bank, bank == 0 ? addr : addr - 0x4000);
	}

	private static int readUnsignedThreeByteInteger(Saga2 rom, int bank, int addr) {
		return rom.readUnsignedThreeByteInteger(bank, bank == 0 ? addr : addr - 0x4000);
	}
}
