/*
 * Fills lookup tables from two classpath text files of whitespace-separated directives in the
 * constructor, then answers per-location queries from them. Each bank and address pair is folded
 * into one flat offset by offset(), which keys every table except variables. Range tables are
 * TreeMaps searched with floorEntry plus Region.contains. Transform chains parsed from reference
 * tokens compute both a numeric value and its text, so getReference can check an operand against
 * its symbol before rendering it. Every table is filled only by the constructor.
 */
package quavonex.model.asm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Symbols {

	/**
	 * A half-open span [address, address + size) within one bank; format is set only for .db, .dw
	 * and .dl regions.
	 */
	public static class Region {

		public int bank;
		public int address;
		public int size;
		public DataFormat format;

		public Region(int bank, int address, int size) {
			this.bank = bank;
			this.address = address;
			this.size = size;
		}

		/**
		 * True only when the bank matches exactly and address lies in the span; with address $4000
		 * and size 16, $400F is inside and $4010 is not.
		 */
		public boolean contains(int bank, int address) {
			if (bank != this.bank)
				return false;
			if (address < this.address || address >= this.address + this.size)
				return false;
			return true;
		}
	}

	/**
	 * Holds the directive that declared a data region, its comma-separated width list and its
	 * decimal radix, as parsed from the symbol file.
	 */
	public static class DataFormat {

		public String directive;
		public int[] width;
		public int radix;

		public DataFormat(String directive, int[] width, int radix) {
			this.directive = directive;
			this.width = width;
			this.radix = radix;
		}
	}

	public static class Variable {

		public int index;
		public String symbol;
		public int address;
		public int size;

		/**
		 * Takes the next value of the shared varindex counter, so indexes follow creation order,
		 * and maps the type to a byte size: .db 1, .dw 2, .dl 3; any other type throws
		 * IllegalStateException.
		 */
		public Variable(Symbols sym, String symbol, String type, int addr) {
			this.index = sym.varindex++;
			this.symbol = symbol;
			this.address = addr;
			
			switch (type) {
			case ".db":
				size = 1;
				break;
			case ".dw":
				size = 2;
				break;
			case ".dl":
				size = 3;
				break;
			default:
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Pairs a numeric mapping with a textual one, so the same chain yields a value to check and
	 * the text to print.
	 */
	public static abstract class Transform {

		private static boolean isHex(char c) {
			return
				c >= '0' && c <= '9' ||
				c >= 'a' && c <= 'f' ||
				c >= 'A' && c <= 'F';
		}

		/**
		 * Reads the token left to right, applying each step after the previous ones: a is ADDR, b
		 * is BANK, < is LO, > is HI, and $hex or -$hex is a signed offset. After an offset, the
		 * next step is preceded by GROUP. For a$02>, a label at offset 0x8100 gives 0x4100, then
		 * 0x4102, then 0x41, and the text sym becomes >(sym+$02).
		 */
		public static Transform get(String tok) {
			// A lone 0 means no change at all.
			if (tok.equals("0"))
				return Transform.ID;

			Transform result = null;
			boolean group = false;
			for (int i = 0; i < tok.length();) {
				
				// GROUP is added only when another step follows, so a trailing offset is never
				// wrapped.
				if (group) {
					result = compose(result, GROUP);
					group = false;
				}
				
				Transform current = null;
				boolean negative = false;
				
				switch (tok.charAt(i)) {
				case 'a':
					current = Transform.ADDR;
					i++;
					break;
				case 'b':
					current = Transform.BANK;
					i++;
					break;
				case '<':
					current = Transform.LO;
					i++;
					break;
				case '>':
					current = Transform.HI;
					i++;
					break;
				// Steps past the minus so the $ branch below starts on the dollar sign.
				case '-':
					negative = true;
					i++; // fallthrough
				case '$':
					// Hex digits begin after the $; end starts one past the first character so at
					// least one is always taken, then extends over further hex digits.
					int end = i + 2;
					while (end < tok.length() && isHex(tok.charAt(end)))
						end++;
					int offset = Integer.parseInt(tok.substring(i + 1, end), 16);
					if (negative)
						offset = -offset;
					current = offset(offset);
					i = end;
					group = true;
					break;
				// Any other character, including one left after a hex run, aborts parsing.
				default:
					throw new IllegalStateException("Unexpected '" + tok.charAt(i) + "'");
				}
				
				if (result == null)
					result = current;
				else
					result = compose(result, current);
			}

			return result;
		}

		public abstract int transform(int input);
		public abstract String transform(String input);

		/**
		 * Applies t1 first, then t2, for both the number and the text.
		 */
		public static Transform compose(Transform t1, Transform t2) {
			return new Transform() {
				public int transform(int input) {
					return t2.transform(t1.transform(input));
				}
				public String transform(String input) {
					return t2.transform(t1.transform(input));
				}
			};
		}

		/**
		 * Text shows the magnitude as at least two lowercase hex digits with its sign, so -3 gives
		 * sym-$03.
		 */
		public static Transform offset(int offset) {
			return new Transform() {
				public int transform(int input) {
					return input + offset;
				}
				public String transform(String input) {
					if (offset < 0)
						return String.format("%s-$%02x", input, -offset);
					else
						return String.format("%s+$%02x", input, offset);
				}
			};
		}

		public static Transform ID = new Transform() {
			public int transform(int input) { 
				return input;
			}
			public String transform(String input) {
				return input;
			}
		};

		/**
		 * Numerically a no-op; it only parenthesises the text so a following <, > or : applies to
		 * the whole offset expression.
		 */
		public static Transform GROUP = new Transform() {
			public int transform(int input) { 
				return input;
			}
			public String transform(String input) {
				return "(" + input + ")";
			}
		};
		
		/**
		 * Maps a flat offset back to its banked address; the text is unchanged.
		 */
		public static Transform ADDR = new Transform() {
			public int transform(int input) { 
				return addressOf(input); 
			}
			public String transform(String input) { 
				return input; 
			}
		};

		/**
		 * Maps a flat offset to its bank number; the text gets a : prefix.
		 */
		public static Transform BANK = new Transform() {
			public int transform(int input) { 
				return bankOf(input); 
			}
			public String transform(String input) { 
				return ":" + input; 
			}
		};

		/**
		 * Low byte of the value, text prefixed with <; HI below takes bits 8 to 15 with a >
		 * prefix.
		 */
		public static Transform LO = new Transform() {
			public int transform(int input) { 
				return input & 0xFF; 
			}
			public String transform(String input) { 
				return "<" + input; 
			}
		};

		public static Transform HI = new Transform() {
			public int transform(int input) { 
				return (input >> 8) & 0xFF; 
			}
			public String transform(String input) { 
				return ">" + input; 
			}
		};

		public static Transform ADDR_HI = compose(Transform.ADDR, Transform.HI);
		public static Transform ADDR_LO = compose(Transform.ADDR, Transform.LO);
	}

	/**
	 * A symbol name and its transform chain for one operand site; the token is parsed on
	 * construction, so a malformed one fails while loading.
	 */
	public static class Reference {
		public String symbol;
		public Transform xform;
		
		public Reference(String symbol, String xformtok) {
			this.symbol = symbol;
			xform = Transform.get(xformtok);
		}
	}
	
	/**
	 * Reads symbol.txt, then reference.txt; the first token selects the directive and the parse
	 * helpers consume the rest in the order each case expects. Ranges include their end address.
	 */
	public Symbols() {
		try {
			URL imageUrl = ClassLoader.getSystemResource("quavonex/resource/sym/symbol.txt"); 
			for (String line : resourceLines(imageUrl)) {
				StringTokenizer tok = new StringTokenizer(line);
				// A blank line makes nextToken throw NoSuchElementException.
				String first = tok.nextToken();
				switch (first) {
				
				// No bank is read here, so variables are keyed by raw address and kept apart from
				// the label maps that addSymbol fills.
				case ".var": 
					{
						int addr = parseAddress(tok);
						String type = tok.nextToken();
						Variable var = new Variable(this, tok.nextToken(), type, addr);
						variables.put(addr, var);
						varnames.put(var.symbol, var);
						break;
					}
					
				// Expects bank, begin, end, widths, radix, name; $4000 to $400F yields a 16-byte
				// region keyed by its start offset.
				case ".db":
				case ".dl":
				case ".dw":
					{
						int bank = parseBank(tok);
						int begin = parseAddress(tok);
						int end = parseAddress(tok);
						int[] width = parseList(tok);
						int radix = parseInt(tok);
						Region r = new Region(bank, begin, end - begin + 1);
						r.format = new DataFormat(first, width, radix);
						dbs.put(offset(bank, begin), r);
						addSymbol(bank, begin, tok.nextToken());
						break;
					}
					
				// Names the location and records its offset in line order.
				case ".data":
					{
						int bank = parseBank(tok);
						int begin = parseAddress(tok);
						addSymbol(bank, begin, tok.nextToken());
						data.add(offset(bank, begin));
						break;
					}
	
				case ".jumptable":
					{
						int bank = parseBank(tok);
						int begin = parseAddress(tok);
						int end = parseAddress(tok);
						Region r = new Region(bank, begin, end - begin + 1);
						jumptables.put(offset(bank, begin), r);
						addSymbol(bank, begin, tok.nextToken());
						break;
					}
	
				// Only names the location; no range is stored.
				case ".function":
					{
						int bank = parseBank(tok);
						int begin = parseAddress(tok);
						addSymbol(bank, begin, tok.nextToken());
						break;
					}
					
				// Unnamed range, consulted only by isSkip.
				case ".skip":
					{
						int bank = parseBank(tok);
						int begin = parseAddress(tok);
						int end = parseAddress(tok);
						Region r = new Region(bank, begin, end - begin + 1);
						skips.put(offset(bank, begin), r);
						break;
					}
					
				// Exact-offset markers, matched by isForceAddr without any range test.
				case ".forceaddr": 
					{
						int bank = parseBank(tok);
						int addr = parseAddress(tok);
						forceaddr.add(offset(bank, addr));
						break;
					}
					
				case ".extern": 
					{
						int bank = parseBank(tok);
						int begin = parseAddress(tok);
						int end = parseAddress(tok);
						Region r = new Region(bank, begin, end - begin + 1);
						externs.put(offset(bank, begin), r);
						break;
					}
					
				case ".farcall":
					{
						int bank = parseBank(tok);
						int addr = parseAddress(tok);
						farcalls.add(offset(bank, addr));
						break;
					}
					
				// An unknown directive passes only when it is the whole line; any further token
				// trips the check below.
				default: 
					break;
				}
				
				// every line must be fully consumed
				if (tok.hasMoreElements())
					throw new IllegalStateException(line + "; " + tok.nextToken());
			}
			
			// Reference symbols are resolved only in getReference, so these lines may name
			// anything loaded from symbol.txt.
			imageUrl = ClassLoader.getSystemResource("quavonex/resource/sym/reference.txt");
			for (String line : resourceLines(imageUrl)) {
				StringTokenizer tok = new StringTokenizer(line);
				switch (tok.nextToken()) {
				
				// One reference per operand site; a later line for the same site replaces the
				// earlier one.
				case ".ref":
					{
						int bank = parseBank(tok);
						int addr = parseAddress(tok);
						String sym = tok.nextToken();
						String xform = tok.nextToken();
						Reference ref = new Reference(sym, xform);
						references.put(offset(bank, addr), ref);
						break;
					}
				
				default: 
					break;
				}
				
				if (tok.hasMoreElements())
					throw new IllegalStateException(line + "; " + tok.nextToken());
			}
				
		} catch (IOException e) {
			// Reading stops at the failure and the object keeps whatever tables were filled so
			// far.
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the whole resource into memory, closing the stream and reader on every exit.
	 */
	private static List<String> resourceLines(URL imageUrl) throws IOException {
		try(BufferedReader in = new BufferedReader(new InputStreamReader(imageUrl.openStream()))) {
			try(Stream<String> lines = in.lines()) {
				return lines.collect(Collectors.toList());
			}
		}
	}

	/**
	 * floorEntry finds the range starting nearest at or below the offset, and only that one is
	 * tested; contains also rejects a different bank whose offset coincides, as bank 0 and bank 1
	 * do below $4000.
	 */
	public boolean isExtern(int bank, int address) {
		int off = offset(bank, address);
		java.util.Map.Entry<Integer, Region> e = externs.floorEntry(off);
		if (e != null && e.getValue().contains(bank, address))
			return true;
		return false;
	}
	
	/**
	 * Exact match only: a far call is flagged at one offset, not over a range.
	 */
	public boolean isFarCall(int bank, int address) {
		int off = offset(bank, address);
		return farcalls.contains(off);
	}

	public boolean isDB(int bank, int address) { 
		int off = offset(bank, address);
		java.util.Map.Entry<Integer, Region> e = dbs.floorEntry(off);
		if (e != null && e.getValue().contains(bank, address))
			return true;
		return false;
	}
	
	public boolean isJumpTable(int bank, int address) {
		int off = offset(bank, address);
		java.util.Map.Entry<Integer, Region> e = jumptables.floorEntry(off);
		if (e != null && e.getValue().contains(bank, address))
			return true;
		return false;
	}
	
	public boolean isSkip(int bank, int address) {
		int off = offset(bank, address);
		java.util.Map.Entry<Integer, Region> e = skips.floorEntry(off);
		if (e != null && e.getValue().contains(bank, address))
			return true;
		return false;
	}
	
	public boolean isForceAddr(int bank, int address) {
		int off = offset(bank, address);
		return forceaddr.contains(off);
	}
	
	/**
	 * Distance from the start of the enclosing data region, so 5 for $4005 in a region at $4000 of
	 * the same bank. No containment test is made, so callers confirm isDB first; with no region at
	 * or below, floorEntry returns null and this throws NullPointerException.
	 */
	public int getDBOffset(int bank, int address) {
		int off = offset(bank, address);
		java.util.Map.Entry<Integer, Region> e = dbs.floorEntry(off);
		return off - e.getKey();
	}
	
	/**
	 * Shares getDBOffset's precondition: the format comes from the nearest region at or below,
	 * whether it contains the address or not.
	 */
	public DataFormat getFormat(int bank, int address) {
		int off = offset(bank, address);
		java.util.Map.Entry<Integer, Region> e = dbs.floorEntry(off);
		return e.getValue().format;
	}

	/**
	 * Returns null when no name was added at exactly this offset.
	 */
	public String getSymbol(int bank, int address) {
		int off = offset(bank, address);
		return symbols.get(off);
	}
	
	/**
	 * Keyed by the raw address from .var, with no bank.
	 */
	public Variable getVariable(int address) {
		return variables.get(address);
	}

	/**
	 * Gathers one entry per distinct name and sorts by creation index, so the result follows .var
	 * line order.
	 */
	public List<Variable> getVariables() {
		List<Variable> vars = new ArrayList<Variable>(variables.size());
		for (Variable var : varnames.values())
			vars.add(var);
		vars.sort(new Comparator<Variable>() {
			public int compare(Variable v0, Variable v1) {
				return v0.index - v1.index;
			}
		});
		return vars;
	}
	
	/**
	 * Returns the internal list itself, in .data line order.
	 */
	public List<Integer> getData() {
		return data;
	}

	/**
	 * Resolves the operand at this site to text and checks it against value, the number the caller
	 * read there; returns null when no reference exists. A #expr: symbol is returned verbatim
	 * after its six-character prefix. Otherwise a variable name, then a label name, is looked up;
	 * its address runs through the transform, must equal value, and the same chain renders the
	 * text, so BANK on a label at offset 0x8100 needs value 2 and yields :label.
	 */
	public String getReference(int bank, int address, int value) {
		int off = offset(bank, address);
		Reference ref = references.get(off);
		if (ref == null)
			return null;
		
		if (ref.symbol.startsWith("#expr:"))
			return ref.symbol.substring(6);
		
		Variable var = varnames.get(ref.symbol);
		if (var != null) {
			// address check
			int addr = ref.xform.transform(var.address);
			if (addr != value)
				throw new IllegalStateException(String.format("Mismatch $%08x $%08x at %x:%04x", addr, value, bank, address));
			return ref.xform.transform(var.symbol);
		}
		else {
			// Label names map to flat offsets, so BANK and ADDR recover bank and address from
			// them.
			Integer value2 = reverse.get(ref.symbol);
			if (value2 != null) {
				// address check
				int addr = ref.xform.transform(value2);
				if (addr != value)
					throw new IllegalStateException(String.format("Mismatch $%08x $%08x at %x:%04x", addr, value, bank, address));
				return ref.xform.transform(ref.symbol);
			}
			else throw new IllegalStateException("Invalid ref: " + ref.symbol);
		}
	}
	
	//
	// Private utility below here
	//

	private int offset(int bank, int address) {
		// Bank 0 and any address below $4000 keep the address; higher banks map their window to
		// (bank-1)*$4000 + address, so bank 2, $4100 gives 0x8100.
		return (bank == 0 || address < 0x4000) ? address : (bank - 1) * 0x4000 + address;
	}

	/**
	 * Inverse for switched banks: 0x8100 / 0x4000 = 2.
	 */
	private static int bankOf(int offset) {
		return offset / 0x4000;
	}
	
	/**
	 * Offsets below $4000 stay put; others fold into $4000-$7FFF, so 0x8100 gives 0x4100.
	 */
	private static int addressOf(int offset) {
		return (offset < 0x4000) ? offset : 0x4000 + (offset % 0x4000);
	}
	
	/**
	 * Bank tokens are bare hex with no $ prefix.
	 */
	private int parseBank(StringTokenizer tok) { 
		return Integer.valueOf(tok.nextToken(), 16);
	}
	
	/**
	 * Decimal, unlike banks and addresses.
	 */
	private int parseInt(StringTokenizer tok) {
		return Integer.valueOf(tok.nextToken());
	}
	
	/**
	 * Comma-separated decimal integers, so 8,8 gives {8, 8}.
	 */
	private int[] parseList(StringTokenizer tok) {
		String[] slist = tok.nextToken().split(",");
		int[] ilist = new int[slist.length];
		for (int i = 0; i < ilist.length; i++)
			ilist[i] = Integer.valueOf(slist[i]);
		return ilist;
	}
	
	/**
	 * Accepts only $ followed by four characters parsed as hex; any other length or prefix throws
	 * IllegalStateException, and non-hex digits throw NumberFormatException.
	 */
	private int parseAddress(StringTokenizer tok) { 
		String tmp = tok.nextToken();
		if (tmp.charAt(0) == '$' && tmp.length() == 5)
			return Integer.valueOf(tmp.substring(1), 16);
		else throw new IllegalStateException();
	}
	
	/**
	 * Fills both directions; a repeated offset or name keeps the latest entry in its map.
	 */
	private void addSymbol(int bank, int addr, String symbol) {
		int off = offset(bank, addr); 
		symbols.put(off, symbol);
		reverse.put(symbol, off);
	}

	/**
	 * Source of Variable.index, advanced by each Variable constructor call.
	 */
	private int varindex = 0;
	private Map<Integer, String> symbols = new HashMap<Integer, String>();
	private Map<String, Integer> reverse = new HashMap<String, Integer>();
	private List<Integer> data = new ArrayList<Integer>();
	private Set<Integer> farcalls = new HashSet<Integer>();
	private Map<Integer, Variable> variables = new HashMap<Integer, Variable>();
	private Map<String, Variable> varnames = new HashMap<String, Variable>();
	/**
	 * Range tables from here are keyed by each region's start offset for floorEntry lookups.
	 */
	private TreeMap<Integer, Region> externs = new TreeMap<Integer, Region>();
	private TreeMap<Integer, Region> dbs = new TreeMap<Integer, Region>();
	private TreeMap<Integer, Region> jumptables = new TreeMap<Integer, Region>();
	private TreeMap<Integer, Region> skips = new TreeMap<Integer, Region>();
	private Set<Integer> forceaddr = new HashSet<Integer>();
	private Map<Integer, Reference> references = new HashMap<Integer, Reference>();
}
