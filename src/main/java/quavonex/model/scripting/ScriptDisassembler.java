/*
 * Turns encoded script bytes into readable text or into a stream of glyph and layout bytes. Bytes
 * below DIGRAPH_MIN are control codes, bytes from DIGRAPH_MIN up to GLYPH_MIN each expand through
 * a DigraphTable into two glyphs, and higher bytes are single glyphs. The disassembler writes
 * quoted string runs and "#" commands, execute writes glyph bytes and TextCommand ordinals for
 * rendering, and both hand any other control code to the matching ScriptFunction in ScriptLibrary.
 * decodeGlyph maps glyphs through ALPHA_MAP first and then GLYPH_ESCAPES, falling back to a hex
 * escape.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;

import quavonex.model.DataSource;
import quavonex.model.DigraphTable;
import quavonex.model.Saga2;

public class ScriptDisassembler {

	public static final int DIGRAPH_MIN = 0x4E;
	public static final int GLYPH_MIN = 0x9E;
	public static final int ALPHA_MIN = 0xB0;

	public static final int NEWLINE = 0x05;
	public static final int DOUBLE_NEWLINE = 0x06;

	public enum TextCommand {
		NONE, NEWLINE, UP, DOWN, LEFT, RIGHT, SPRITE, CURSOR, PAGE, CHOMP
	}


	/**
	 * Reads offsets 0 to scriptLength-1 of data. Plain glyphs print bare, digraphs print in
	 * parentheses, and control bytes print as "(xNN)", so 0x4E-0x9D text and raw codes stay
	 * distinguishable.
	 */
	public static void disassembleString(StringBuilder sb, DataSource data, int scriptLength, DigraphTable digraphTable) {
		int i = 0;
		while (i < scriptLength) {
			int b = data.readByte(i++);
			if (b >= GLYPH_MIN) {
				decodeTextByte(sb, b, digraphTable);
			} else if (b >= DIGRAPH_MIN) {
				sb.append("(");
				decodeTextByte(sb, b, digraphTable);
				sb.append(")");
			} else {
				sb.append("(x");
				String hex = Integer.toString(b, 16);
				if (hex.length() == 1) {
					sb.append("0");
				}
				sb.append(hex);
				sb.append(")");
			}
		}
	}

	/**
	 * Prints only letters and symbols at ALPHA_MIN or above and masks every other byte as '*'.
	 * That is why a null digraph table is passed: the digraph branch of decodeTextByte is never
	 * reached.
	 */
	public static void describeString(StringBuilder sb, DataSource data, int scriptLength) {
		int i = 0;
		while (i < scriptLength) {
			int b = data.readByte(i++);
			if (b < ALPHA_MIN) {
				sb.append('*');
			} else {
				decodeTextByte(sb, b, null);
			}
		}
	}

	/**
	 * Runs until a 0x00 or 0x0E halt byte or until ops holds more than 10000 bytes. It returns
	 * bytes consumed, not counting the halt byte: start 10 with a halt at 13 returns 3. Nested
	 * calls come through callDepth.
	 */
	public static int execute(ByteArrayOutputStream ops, DataSource script, int start, Saga2 rom,
			int callDepth) {

		if (callDepth > 100) {
			return 0; // just give up.
		}

		DigraphTable digraphTable = DigraphTable.get(rom);

		int current = start;
		boolean justSkipped = false;
		while (ops.size() <= 10000) {
			int opcode = script.readByte(current);
			if (opcode < DIGRAPH_MIN) { // control codes
				if (opcode == NEWLINE || opcode == DOUBLE_NEWLINE) {
					for (int i = 0; i < newlineCount(opcode); ++i) {
						ops.write(ScriptDisassembler.TextCommand.NEWLINE.ordinal());
					}
				} else if (opcode == 0x36) {
					// Each space is written as 0xFF, which decodeGlyph maps through the last
					// ALPHA_MAP entry to ' '.
					++current; // next byte is the number of spaces
					int length = script.readByte(current);
					for (int i = 0; i < length; ++i) {
						ops.write(0xFF);
					}
				} else if (opcode == 0x0e || opcode == 0x00) {
					// halt control code
					break;
				} else {
					ScriptFunction function = ScriptLibrary.functions[opcode];
					if (function != null) {
						TextCommand commandType = function.getCommandType();
						// CHOMP writes nothing itself and only sets justSkipped for the next
						// function call.
						if (commandType != TextCommand.NONE
								&& commandType != TextCommand.CHOMP) {
							ops.write(commandType.ordinal());
						}
						// The return value counts operand bytes after the opcode, and the
						// ++current below steps past the opcode itself.
						current += function.execute(ops, script, current, rom, justSkipped,
								callDepth);
						if (commandType == TextCommand.CHOMP) {
							justSkipped = true;
						} else {
							justSkipped = false;
						}
					}
				}
			} else {
				if (opcode < GLYPH_MIN) { // digraph
					ops.write(digraphTable.getGlyph1(opcode));
					ops.write(digraphTable.getGlyph2(opcode));
				} else { // single glyph
					ops.write(opcode);
				}
			}
			++current;
		}

		return current - start;
	}

	/**
	 * Indexed by glyph minus ALPHA_MIN, so 0xB0 is '0' and 0xBA is 'A'. A 0 entry sends the glyph
	 * on to GLYPH_ESCAPES.
	 */
	static final char ALPHA_MAP[] = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', // 0
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', // 10
			'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', // 20
			'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', // 30
			'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', // 40
			'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', // 50
			'y', 'z', '\'', ',', '.', 0, '-', '!', '?', ':', // 60
			'/', 0, 0, 0, 0, 0, 0, 0, 0, ' ' }; // 70

	/**
	 * Indexed by glyph minus GLYPH_MIN. 0xF1 is index 65 in ALPHA_MAP, which holds 0, so it lands
	 * on index 83 here and prints "(..)".
	 */
	static final String GLYPH_ESCAPES[] = { "magi", // 0x9e
			"whip", // 0x9f
			"rocket", // 0xa0
			"gun", // 0xa1
			"copyright", // 0xa2
			"shield", // 0xa3
			"dagger", // 0xa4
			"staff", // 0xa5
			"spear", // 0xa6
			"sword", // 0xa7
			"axe", // 0xa8
			"bow", // 0xa9
			"helm", // 0xaa
			"gauntlet", // 0xab
			"armor", // 0xac
			"shoe", // 0xad
			"book", // 0xae
			"potion", // 0xaf
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			null, null, null, null, null,
			"..", // 0xf1
			null, null, null, null, null, null, null,
			null, null, null, null, null, null, null };

	/**
	 * Stops after a halt byte unless a jump target lies beyond it. The count it returns includes
	 * the halt byte.
	 */
	public static int disassemble(StringBuilder sb, DataSource script, int start,
			DigraphTable digraphTable) {
		boolean justDidString = false;
		boolean justDidHalt = false;
		// Inclusive end of the range a jumping function points into. MIN_VALUE keeps the range
		// check false until a jump is seen.
		int stringEnd = Integer.MIN_VALUE;
		int cur = start;
		// Keeps going past a halt while cur is at most stringEnd+1, so code reached through a jump
		// is also listed.
		while (!justDidHalt || cur <= stringEnd + 1) {
			if (cur <= stringEnd) {
				if (justDidString) {
					endString(sb);
				}
				justDidString = false;
				// Each byte inside a jump range is prefixed with "[?] " and closes any open quoted
				// run.
				sb.append("[?] ");
			}
			justDidHalt = false;
			int opcode = script.readByte(cur);
			if (opcode < DIGRAPH_MIN) { // control codes
				if (opcode == NEWLINE || opcode == DOUBLE_NEWLINE) {
					if (!justDidString) {
						startString(sb);
					}
					justDidString = true;
					// 0x05 gives one line break and 0x06 gives two.
					for (int i = 0; i < opcode - 0x04; ++i) {
						sb.append("\n");
					}
				} else if (opcode == 0x36) {
					if (!justDidString) {
						startString(sb);
					}
					justDidString = true;
					++cur;
					int length = script.readByte(cur);
					for (int i = 0; i < length; ++i) {
						sb.append(" ");
					}
				} else if (opcode == 0x0e || opcode == 0x00) {
					if (justDidString) {
						endString(sb);
					}
					justDidString = false;
					sb.append("#end\n");
					justDidHalt = true;
				} else {
					if (justDidString) {
						endString(sb);
					}
					justDidString = false;
					sb.append("#");
					ScriptFunction function = ScriptLibrary.functions[opcode];
					if (function != null) {
						int readBytes = function.disassemble(sb, script, cur);
						cur += readBytes;
						int jump = function.jump();
						if (jump > 0) {
							// Measured from the opcode's last operand byte.
							stringEnd = cur + jump;
						}
						sb.append("\n");
					} else {
						sb.append("raw(0x").append(Integer.toHexString(opcode)).append(")\n");
					}
				}
			} else {
				if (!justDidString) {
					startString(sb);
				}
				justDidString = true;
				decodeTextByte(sb, opcode, digraphTable);
			}
			++cur;
		}
		return cur - start;

	}

	/**
	 * Control bytes become hex escapes, and digraphs decode as their two glyphs in order.
	 */
	static void decodeTextByte(StringBuilder sb, int opcode, DigraphTable digraphTable) {
		if (opcode < 0x4E) {
			hexEscape(sb, opcode);
		} else if (opcode < GLYPH_MIN) {
			decodeGlyph(sb, digraphTable.getGlyph1(opcode));
			decodeGlyph(sb, digraphTable.getGlyph2(opcode));
		} else {
			decodeGlyph(sb, opcode);
		}
	}

	private static void startString(StringBuilder sb) {
		sb.append('\"');
	}

	private static void endString(StringBuilder sb) {
		sb.append('\"');
		sb.append('\n');
	}

	private static int newlineCount(int opcode) {
		if (opcode == NEWLINE) {
			return 1;
		} else if (opcode == DOUBLE_NEWLINE) {
			return 2;
		}
		throw new IllegalStateException();
	}

	private static void decodeGlyph(StringBuilder sb, int opcode) {
		// Stays 0 when the glyph is below ALPHA_MIN, beyond ALPHA_MAP, or maps to a 0 entry.
		char readable = 0;

		if (opcode >= ALPHA_MIN) {
			int index = opcode - ALPHA_MIN;
			if (index < ALPHA_MAP.length) {
				readable = ALPHA_MAP[index];
			}
		}
		if (readable != 0) {
			sb.append(readable);
		} else {
			// 0xF7 gives index 89, which holds null, so it falls through to "(xf7)".
			int index = opcode - GLYPH_MIN;
			if (index < GLYPH_ESCAPES.length && GLYPH_ESCAPES[index] != null) {
				sb.append('(');
				sb.append(GLYPH_ESCAPES[index]);
				sb.append(')');
			} else {
				hexEscape(sb, opcode);
			}
		}
	}

	private static void hexEscape(StringBuilder sb, int opcode) {
		// Pads to two hex digits, e.g. 0x5 becomes "(x05)", the escape ScriptAssembler reads.
		sb.append("(x");
		String hex = Integer.toHexString(opcode);
		int len = hex.length();
		while (len++ < 2) {
			sb.append('0');
		}
		sb.append(hex);
		sb.append(')');
	}

	private ScriptDisassembler() {
	}
}
