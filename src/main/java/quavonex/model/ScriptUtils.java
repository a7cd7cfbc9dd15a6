/*
 * Turns a run of encoded script bytes into readable text. decodeText reads each byte by absolute
 * index, leaving the buffer's position alone, and sorts it by range. Below DIGRAPH_MIN a byte
 * becomes a hex escape; from DIGRAPH_MIN up to GLYPH_MIN it expands through DigraphTable into two
 * glyphs; from GLYPH_MIN up it is one glyph. decodeGlyph tries the character table first, then a
 * named escape in parentheses, then hexEscape.
 */
package quavonex.model;

import java.nio.ByteBuffer;

public class ScriptUtils
{
	public static final int DIGRAPH_MIN = 0x4e;
	public static final int GLYPH_MIN = 0x9e;
	
	private static final int ALPHA_MIN = 0xb0;
	
	/**
	 * Indexed by opcode minus ALPHA_MIN; its 80 entries cover 0xb0 through 0xff, and a '\0' entry
	 * means no character, which sends decodeGlyph on to GLYPH_ESCAPES.
	 */
	private static final char[] ALPHA_MAP = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
		'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
		'U', 'V', 'W', 'X', 'Y', 'Z',
		'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
		'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
		'u', 'v', 'w', 'x', 'y', 'z',
		'\'', ',', '.', '\0', '-', '!', '?', ':', '/', '\0',
		'\0', '\0', '\0', '\0', '\0', '\0', '\0', ' '
	};

	/**
	 * Indexed by opcode minus GLYPH_MIN, so its 98 entries cover 0x9e through 0xff; a null entry
	 * falls back to a hex escape.
	 */
	private static final String[] GLYPH_ESCAPES = {
		"magi", "whip", "rocket", "gun",                            // 9e-a1
		"c",                                                        // a2
		"shield", "dagger", "staff", "spear", "sword", "axe", "bow",// a3-a9
		"helm", "gauntlet", "armor", "shoe", "book", "potion",      // aa-af
		null, null, null, null, null, null, null, null,             // b0-b7
		null, null, null, null, null, null, null, null,             // b8-bf
		null, null, null, null, null, null, null, null,             // c0-c7
		null, null, null, null, null, null, null, null,             // c8-cf
		null, null, null, null, null, null, null, null,             // d0-d7
		null, null, null, null, null, null, null, null,             // d8-df
		null, null, null, null, null, null, null, null,             // e0-e7
		null, null, null, null, null, null, null, null,             // e8-ef
		null, "..", null, null, null, null, null, null,             // f0-f7
		null, null, null, null, null, null, null, null              // f8-ff
	};
	
	public static String decodeText(Saga2 rom, ByteBuffer data, int offset, int length)
	{
		// Two characters per byte is only a starting capacity, since escapes can be longer; a
		// length of zero returns an empty string.
		StringBuilder b = new StringBuilder(2 * length);
		while (length > 0)
		{
			int opcode = 0xff & data.get(offset);
			if (opcode < DIGRAPH_MIN)
				hexEscape(b, opcode);
			else if (opcode < GLYPH_MIN)
			{
				decodeGlyph(rom, b, DigraphTable.get(rom).getGlyph1(opcode));
				decodeGlyph(rom, b, DigraphTable.get(rom).getGlyph2(opcode));
			}
			else
				decodeGlyph(rom, b, opcode);
			--length;
			++offset;
		}
		return b.toString();
	}
	
	private static void decodeGlyph(Saga2 rom, StringBuilder b, int opcode)
	{
		char ch = '\0';
		if (opcode >= ALPHA_MIN)
		{
			int index = opcode - ALPHA_MIN;
			if (index < ALPHA_MAP.length)
				ch = ALPHA_MAP[index];
		}
		// Example: 0xf1 gives ALPHA_MAP index 65, which holds '\0', so lookup goes on to
		// GLYPH_ESCAPES index 0x53 and appends "(..)".
		if (ch != '\0')
			b.append(ch);
		else
		{
			int index = opcode - GLYPH_MIN;
			if (index < GLYPH_ESCAPES.length && GLYPH_ESCAPES[index] != null)
				b.append('(').append(GLYPH_ESCAPES[index]).append(')');
			else
				hexEscape(b, opcode);
		}
	}
	
	private static void hexEscape(StringBuilder b, int opcode)
	{
		b.append("\\x");
		String hex = Integer.toHexString(opcode);
		int len = hex.length();
		// Pads to two digits, so 0x0a becomes \x0a; a longer hex string is appended as it is.
		while (len++ < 2)
			b.append('0');
		b.append(hex);
	}
}
