/*
 * Turns a token list into assembler source text for a bytecode script. parse calls parse_statement
 * once per statement until it sees EOF. Statements feed parse_expression, parse_atom and
 * defer_address, which all append to the shared out list in order. Adjacent opcode bytes collect
 * in one Block until a label or directive object is appended; that sets block to null, so later
 * bytes start a new Block after it. The list must end with an EOF token, since peek and get do no
 * bounds checking.
 */
package quavonex.model.cscripting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Parser {
	private ArrayList<Token> tokens;
	/**
	 * Position of the next unread token; only get and consume advance it.
	 */
	private int index = 0;
	/**
	 * Ordered mix of label/directive Strings and Blocks; parse concatenates their toString
	 * results.
	 */
	private ArrayList<Object> out;
	/**
	 * Block now receiving bytes; null means the next byte opens a new Block.
	 */
	private Block block;
	
	/**
	 * Forward anonymous label: the first "+" or "++" reference names it, and the next matching
	 * statement emits and clears it. All references in between share one label, and the counter
	 * keeps names distinct, e.g. _plus_0 then _plus_1.
	 */
	private String plus_addr;	private int plus_count;
	private String plusplus_addr;	private int plusplus_count;
	/**
	 * Backward anonymous labels: each "-" or "--" statement defines a fresh one, and a reference
	 * resolves to the most recent. A reference before any definition throws.
	 */
	private String minus_addr;	private int minus_count;
	private String minusminus_addr;	private int minusminus_count;
	
	public Parser(ArrayList<Token> tokens) {
		this.tokens = tokens;
		index = 0;
		out = new ArrayList<Object>(tokens.size() / 2);
		plus_addr = null;	plus_count = 0;
		plusplus_addr = null;	plusplus_count = 0;
		minus_addr = null;	minus_count = 0;
		minusminus_addr = null;	minusminus_count = 0;
	}
	
	private Token peek() {
		return tokens.get(index);
	}
	
	private Token get() {
		return tokens.get(index++);
	}
	
	/**
	 * Advances even on a mismatch, so the error position is the token after the bad one.
	 */
	private void consume(TokenType type) throws AssemblerException {
		if (get().type != type) {
			throw exception("Expected " + type);
		}
	}
	
	/**
	 * EOF is peeked, never consumed, so the loop stops without reading past it.
	 */
	public String parse() throws AssemblerException {
		while (true) {
			Token p = peek();
			if (p.type == TokenType.EOF)
				break;
			else
				parse_statement();
		}
		StringBuilder s = new StringBuilder();
		for (Object obj : out)
			s.append(obj.toString());
		return s.toString();
	}
	
	private void parse_statement() throws AssemblerException {
		Token t = get();
		
		switch (t.type) {
		// A lone "+" with no pending forward reference emits nothing.
		case ADD:
			if (plus_addr != null) {
				add_label(plus_addr);
				plus_addr = null;
			}
			break;
			
		case SUB:
			minus_addr = String.format("_minus_%d", minus_count++);
			add_label(minus_addr);
			break;
			
		case SUBSAT:
			minusminus_addr = String.format("_minusminus_%d", minusminus_count++);
			add_label(minusminus_addr);
			break;
		
		case PLUSPLUS:
			if (plusplus_addr != null) {
				add_label(plusplus_addr);
				plusplus_addr = null;
			}
			break;
		
		// The first byte holds the SET opcode with a mode in bits 5-7. A register target gives
		// width-1 (0..2), a pointer through a word register gives 3+width-1 (3..4), and an
		// absolute address gives 5+width-1.
		case SET:
			{
				Token n = get();
				if (n.type == TokenType.REGISTER) {
					Register r = new Register(n);
					int opt = r.width - 1;
					add_bytes(CScriptOp.SET.opcode | (opt << 5), r.address);
				} else if (n.type == TokenType.LEFTPAREN) {
					if (peek().type == TokenType.REGISTER) {
						// Default width 2 lets an unqualified register stand for a word pointer.
						Register r = new Register(get(), 2);
						if (r.width != 2)
							throw exception("Address must be .w");
						consume(TokenType.RIGHTPAREN);
						int width = parse_width();
						if (width > 2)
							throw exception("Invalid addressing mode");
						int opt = 3 + width - 1;
						add_bytes(CScriptOp.SET.opcode | (opt << 5), r.address);
					} else {
						Object addr = defer_address();
						consume(TokenType.RIGHTPAREN);
						int width = parse_width();
						int opt = 5 + width - 1;
						// The opcode byte goes into the block and the address directive follows
						// it, so the expression bytes land in a new Block.
						add_bytes(CScriptOp.SET.opcode | (opt << 5));
						add_obj(addr);
					}
					
				} else {
					throw exception("Invalid set target");
				}
				
				parse_expression();
			}
			break;
		
		case IF:
			// IF merges its opcode into the first atom's byte, then reads the remaining
			// operator/atom pairs.
			parse_atom(CScriptOp.IF.opcode);
			parse_expression();
			break;
		
		case GOTO:
			add_bytes(CScriptOp.GOTO.opcode);
			parse_address();
			break;
		
		case ASMCALL:
			add_bytes(CScriptOp.ASMCALL.opcode);
			parse_address();
			break;
		
		case CALL:
			{
				Token p = peek();
				if (p.type == TokenType.REGISTER) {
					get();
					Register r = new Register(p, 2);
					if (r.width != 2)
						throw exception("Address must be .w");
					add_bytes(CScriptOp.CALLINDIRECT.opcode, r.address);
				} else {
					add_bytes(CScriptOp.CALL.opcode);
					parse_address();
				}
			}
			break;
		
		case RETURN:
			add_bytes(CScriptOp.RETURN.opcode);
			break;
		
		case INC:
		case DEC:
			{
				Token n = peek();
				consume(TokenType.REGISTER);
				// Width -1 means INC and DEC require an explicit .b/.w/.l qualifier.
				Register r = new Register(n, -1);
				add_bytes((t.type == TokenType.INC ? CScriptOp.INC : CScriptOp.DEC).opcode | ((r.width - 1) << 5), r.address);
			}
			break;
		
		case EXIT:
			add_bytes(CScriptOp.EXIT.opcode);
			break;
			
		case DB:
			{
				Token p = peek();
				consume(TokenType.NUMBER);
				// Default width 1 allows a bare byte constant; an explicit .w or .l suffix is
				// rejected.
				Number n = new Number(p, 1);
				if (n.width != 1)
					throw exception("Constant out of range");
				add_bytes(n.value);
			}
			break;
		
		case ADDR:
			parse_address();
			break;
		
		case IDENTIFIER:
			{
				Token p = peek();
				if (p.type == TokenType.COLON) {
					get();
					// t.value is the label name alone; the colon is a separate token, consumed
					// just above.
					add_label(t.value);
				} else {
					throw exception("Unexpected token");
				}
			}
			break;
			
		case EXTERNAL_BLOCK:
			// Copied verbatim; going through add_obj also closes the current Block.
			add_obj(t.value);
			break;
			
		default:
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Reads operator/atom pairs until a non-operator token, then emits END. At least one pair is
	 * required; the terminating token is left unread.
	 */
	private void parse_expression() throws AssemblerException {
		int length = 0;
		while (true) {
			Token p = peek();
			switch (p.type) {
			case ADD:
			case SUB:
			case SUBSAT:
				// at the start of a line these begin the next statement
				if (p.indent == 0) {
					if (length == 0)
						throw exception("Expected expression");
					add_bytes(CScriptExpr.END.opcode);
					return;
				}
			// Indented ADD/SUB/SUBSAT fall through here and are treated as ordinary operators.
			case AEQ:
			case MUL:
			case DIV:
			case AND:
			case OR:
			case NAND:
			case XOR:
			case CPL:
			case SHR:
			case SHL:
			case LT:
			case GT:
			case LE:
			case GE:
				get();
				parse_atom(get_opcode(p.type));
				length += 1;
				break;
			case EQ:
				get();
				parse_atom(CScriptExpr.EQ.opcode);
				length += 1;
				break;
			default:
				if (length == 0)
					throw exception("Expected expression");
				else
					add_bytes(CScriptExpr.END.opcode);
				return;
			}
		}
	}
	
	/**
	 * Mode bits 5-7 of the first byte select the operand: 0-2 register by width, 3-4 word-register
	 * pointer, 5 random, 6 byte immediate, 7 word immediate.
	 */
	private void parse_atom(int op) throws AssemblerException {
		Token t = get();
		
		switch (t.type) {
		case IDENTIFIER:
			add_bytes(op | 0xe0);
			// The label's value is resolved by the assembler as a little-endian word.
			add_obj(String.format("    .dw %s\n", t.value));
			break;
		
		case LT:
			t = peek();
			consume(TokenType.IDENTIFIER);
			// <name and >name give the low or high byte of a label as a byte immediate.
			add_bytes(op | 0xc0);
			add_obj(String.format("    .db <%s\n", t.value));
			break;
			
		case GT:
			t = peek();
			consume(TokenType.IDENTIFIER);
			add_bytes(op | 0xc0);
			add_obj(String.format("    .db >%s\n", t.value));
			break;
		
		case RAND:
			t = get();
			if (t.type == TokenType.NUMBER) {
				Number n = new Number(t, 1);
				if (n.width != 1)
					throw exception("Random parameter out of range");
				add_bytes(op | 0xa0, n.value);
			} else if (t.type == TokenType.REGISTER) {
				if (op != CScriptExpr.EQ.opcode)
					throw exception("Invalid rand mode");
				Register r = new Register(t, 1);
				if (r.width != 1)
					throw exception("Random parameter out of range");
				// A register-sourced random value is allowed only with EQ and uses the separate
				// REQ opcode with no mode bits.
				add_bytes(CScriptExpr.REQ.opcode, r.address);
			} else {
				throw exception("Invalid random parameter");
			}
			break;

		case NUMBER:
			{
				Number n = new Number(t);
				if (n.width > 2)
					throw exception("Constant out of range");
				// The number's bytes follow low byte first. $1234 has width 2, so it emits
				// op|0xe0, then $34, then $12.
				add_bytes(op | ((6 + n.width - 1) << 5));
				int x = n.value;
				for (int byteNo = 0; byteNo < n.width; ++byteNo) {
					add_bytes(x & 0xff);
					x >>= 8;
				}
			}
			break;
		
		case REGISTER:
			{
				Register r = new Register(t);
				add_bytes(op | ((r.width - 1) << 5), r.address);
			}
			break;
		
		case LEFTPAREN:
			t = get();
			switch (t.type) {
			case IDENTIFIER:
			case EXTERNAL:
			case NUMBER:
				if (op != CScriptExpr.EQ.opcode)
					throw exception("Invalid addressing mode");
				// Absolute addressing is allowed only with EQ and emits PEQ carrying width-1 in
				// the mode bits.
				Object address = get_addr(t.value);
				consume(TokenType.RIGHTPAREN);
				int width = parse_width();
				int opt = width - 1;
				add_bytes(CScriptExpr.PEQ.opcode | (opt << 5));
				add_obj(address);
				// Return, not break: a break would leave only the inner switch and fall into the
				// EXTERNAL case.
				return;

			case REGISTER:
				{
					Register r = new Register(t, 2);
					if (r.width != 2)
						throw exception("Address must be .w");
					consume(TokenType.RIGHTPAREN);
					int w = parse_width();
					if (w > 2)
						throw exception("Invalid addressing mode");
					// opt is the variable declared in the IDENTIFIER case above; cases of one
					// switch share a scope, so this assignment is legal.
					opt = 3 + w - 1;
					add_bytes(op | (opt << 5), r.address);
					return;
				}

			default:
				throw exception("Invalid address");
			}
		
		case EXTERNAL:
			{
				// A width suffix must follow the external name; only .b (mode 6, .db) or .w (mode
				// 7, .dw) is accepted.
				int external_width = parse_width();
				if (external_width > 2)
					throw exception("Invalid external width");
				int opt = 6 + external_width - 1;
				add_bytes(op | (opt << 5));
				String directive = external_width == 1 ? ".db" : ".dw";
				add_obj(String.format("    %s %s\n", directive, t.value));
			}
			break;
		
		default:
			throw exception("Expected atom");
		}
	}
	
	private void parse_address() throws AssemblerException {
		add_obj(defer_address());
	}
	
	/**
	 * Builds the .addr directive without emitting it, so callers can place it after their opcode
	 * bytes.
	 */
	private Object defer_address() throws AssemblerException {
		Token t = get();
		Object addr;
		
		switch (t.type) {
		case ADD:
			if (plus_addr == null)
				plus_addr = String.format("_plus_%d", plus_count++);
			addr = get_addr(plus_addr);
			break;
		
		case SUB:
			if (minus_addr == null)
				throw exception("Missing - jump address");
			addr = get_addr(minus_addr);
			break;
			
		case SUBSAT:
			if (minusminus_addr == null)
				throw exception("Missing -- jump address");
			addr = get_addr(minusminus_addr);
			break;
			
		case PLUSPLUS:
			if (plusplus_addr == null)
				plusplus_addr = String.format("_plusplus_%d", plusplus_count++);
			addr = get_addr(plusplus_addr);
			break;
			
		case IDENTIFIER:
			addr = get_addr(t.value);
			break;

		case EXTERNAL:
		case NUMBER:
			addr = get_addr(t.value);
			break;

		default:
			throw exception("Invalid address");
		}
		
		return addr;
	}
	
	/**
	 * Accepts only an identifier token of exactly ".b", ".w" or ".l" in either case, mapped to 1,
	 * 2 or 3. The earlier check makes the default branch unreachable.
	 */
	private int parse_width() throws AssemblerException {
		Token t = get();
		if (t.type != TokenType.IDENTIFIER || t.value.length() != 2 || t.value.charAt(0) != '.'
				|| (t.value.charAt(1) != 'b' && t.value.charAt(1) != 'B'
						&& t.value.charAt(1) != 'w' && t.value.charAt(1) != 'W'
						&& t.value.charAt(1) != 'l' && t.value.charAt(1) != 'L'))
			throw exception("Expected width specifier");
		switch (t.value.charAt(1)) {
		case 'b':
		case 'B':
			return 1;

		case 'w':
		case 'W':
			return 2;

		case 'l':
		case 'L':
			return 3;

		default:
			throw new IllegalStateException();
		}
	}
	
	private int get_opcode(TokenType t) {
		switch (t) {
		// AEQ maps to the expression SET opcode.
		case AEQ: return CScriptExpr.SET.opcode;
		case MUL: return CScriptExpr.MUL.opcode;
		case DIV: return CScriptExpr.DIV.opcode;
		case ADD: return CScriptExpr.ADD.opcode;
		case SUB: return CScriptExpr.SUB.opcode;
		case AND: return CScriptExpr.AND.opcode;
		case OR: return CScriptExpr.OR.opcode;
		case NAND: return CScriptExpr.NAND.opcode;
		case XOR: return CScriptExpr.XOR.opcode;
		case CPL: return CScriptExpr.CPL.opcode;
		case SHR: return CScriptExpr.SHR.opcode;
		case SHL: return CScriptExpr.SHL.opcode;
		case EQ: return CScriptExpr.EQ.opcode;
		case LT: return CScriptExpr.LT.opcode;
		case GT: return CScriptExpr.GT.opcode;
		case LE: return CScriptExpr.LE.opcode;
		case GE: return CScriptExpr.GE.opcode;
		case SUBSAT: return CScriptExpr.SUBSAT.opcode;
		default: throw new IllegalStateException();
		}
	}
	
	private void add_label(String name) {
		// Closing the block puts the label line before any bytes that follow it.
		block = null;
		out.add(name + ":\n");
	}
	
	private void ensure_block() {
		if (block == null) {
			block = new Block();
			out.add(block);
		}
	}

	private void add_bytes(int first, int second) {
		ensure_block();
		// ByteArrayOutputStream.write keeps only the low 8 bits of each int.
		block.add_byte(first);
		block.add_byte(second);
	}
	
	private void add_bytes(int first) {
		ensure_block();
		block.add_byte(first);
	}
	
	private Object get_addr(String name) {
		return "    .addr " + name + "\n";
	}
	
	private void add_obj(Object obj) {
		block = null;
		out.add(obj);
	}
	
	/**
	 * Position comes from the next unread token, not the one just consumed; once EOF is consumed,
	 * from EOF.
	 */
	private AssemblerException exception(String message) {
		// Clamps to the last token, the EOF, once index has moved past the end.
		Token p = tokens.get(Math.min(index, tokens.size() - 1));
		return new AssemblerException(p.line, p.indent, message);
	}
	
	/**
	 * Parses decimal or $hex text with an optional .b/.w/.l suffix. The width comes from the
	 * suffix, else from defaultwidth, else from the smallest fit: $1ff has no suffix and gives
	 * width 2.
	 */
	private class Number {
		int value;
		int width;	// 1 = byte, 2 = word, 3 = longword
		
		Number(Token t) throws AssemblerException {
			this(t, -1);
		}
		
		Number(Token t, int defaultwidth) throws AssemblerException {
			String s = t.value;
			int width = -1;
			if (s.length() >= 2 && s.charAt(s.length()-2) == '.') {
				switch (s.charAt(s.length()-1)) {
				case 'b':
				case 'B':
					width = 1;
					break;

				case 'w':
				case 'W':
					width = 2;
					break;
					
				case 'l':
				case 'L':
					width = 3;
					break;

				default:
					// A two-character tail starting with '.' but not ending in b/w/l raises
					// IllegalStateException rather than AssemblerException.
					throw new IllegalStateException();
				}
				s = s.substring(0, s.length() - 2);
			} else if (defaultwidth != -1) {
				width = defaultwidth;
			}
			if (s.length() >= 1 && s.charAt(0) == '$')
				value = Integer.valueOf(s.substring(1), 16);
			else
				value = Integer.valueOf(s);
			if (width == -1) {
				if (value <= 0xff)
					width = 1;
				else if (value <= 0xffff)
					width = 2;
				else if (value <= 0xffffff)
					width = 3;
				else
					throw exception("Number out of range");
			} else {
				// Explicit widths are range-checked: 300.b fails because 300 >= 1 << 8.
				if (value >= (1 << (width * 8)))
					throw exception("Number out of range");
			}
			this.width = width;
		}
	}
	
	private class Register {
		int address;
		int width;	// 1 = byte, 2 = word, 3 = longword
		
		Register(Token t) throws AssemblerException {
			this(t, -1);
		}
		
		Register(Token t, int defaultwidth) throws AssemblerException {
			String s = t.value;
			// Only a 5-character value carries a width letter, at index 4. Any other length takes
			// defaultwidth or fails when that is -1.
			if (s.length() == 5) {
				switch (s.charAt(4)) {
				case 'b':
				case 'B':
					width = 1;
					break;

				case 'w':
				case 'W':
					width = 2;
					break;
					
				case 'l':
				case 'L':
					width = 3;
					break;

				default:
					throw new IllegalStateException();
				}
			} else if (defaultwidth != -1) {
				width = defaultwidth;
			} else {
				throw exception("Missing register length qualifier");
			}
			// The register address is the two hex digits at positions 1-2.
			address = Integer.valueOf(s.substring(1, 3), 16);
		}
	}
	
	private class Block {
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		Block() {}
		
		void add_byte(int b) {
			out.write(b);
		}
		
		/**
		 * Writes at most 16 bytes per .db line: 20 bytes give one line of 16 and one of 4, and an
		 * empty block gives "".
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			byte[] bytes = out.toByteArray();
			for (int pos = 0; pos < bytes.length; ) {
				sb.append("    .db");
				for (int col = 0; col < 16 && pos < bytes.length; ++col) {
					int value = 0xff & bytes[pos++];
					sb.append(String.format(" $%02x", value));
				}
				sb.append('\n');
			}
			return sb.toString();
		}
	}
}
