/*
 * Turns CScript source text into a flat list of Token values, with one call to lex() scanning the
 * whole string left to right. lex() repeatedly calls next_token(), which skips blanks and ';'
 * comments, reads one token through get() and peek(), and appends it via emit(); a final EOF token
 * closes the list. get() is the only reader that advances pos, so it alone keeps line and indent
 * in step with the text. Each token records the line current when it is emitted and the column of
 * its first character. Syntax errors raise AssemblerException with a line and column.
 */
package quavonex.model.cscripting;

import java.util.ArrayList;

public class Lexer {

	private String source;
	private int pos;
	private ArrayList<Token> tokens;
	private int line;
	/**
	 * Column of the last character read by get(); a line break sets it to -1 so that the next
	 * character reads as column 0.
	 */
	private int indent;
	/**
	 * Column of the current token's first character, copied by next_token() before the switch and
	 * stamped on every token by emit().
	 */
	private int start_indent;

	public Lexer(String source) {
		this.source = source;
		this.pos = 0;
		this.tokens = new ArrayList<>(15000);
		this.line = 1;
		this.indent = 0;
	}

	/**
	 * Lex the source text.
	 *
	 * @throws AssemblerException
	 *             if the source contains illegal syntax
	 */
	public void lex() throws AssemblerException {
		// next_token() may return without adding a token when only whitespace or a comment
		// remains, so the loop ends on pos rather than on a token count.
		while (this.pos < this.source.length()) {
			this.next_token();
		}
		// Just past the last character: column 0 of the line after a final newline.
		this.tokens.add(new Token(TokenType.EOF, null, this.line, this.indent + 1));
	}

	/**
	 * Return the token list. This method is only useful after lex() has been
	 * called. If an exception occurred in the lex() call, this list will
	 * contain the tokens up to the point of the exception.
	 *
	 * @return the list of tokens
	 */
	public ArrayList<Token> get_tokens() {
		// The live list is returned, not a copy, so a caller's changes show in this lexer's list.
		return this.tokens;
	}

	/**
	 * Moves past one character and updates the position counters. A lone '\r' counts as a line
	 * break, while in "\r\n" the '\r' leaves line and indent alone and the '\n' does the counting,
	 * so both styles yield one new line. A '\r' as the very last character does not advance the
	 * line. Past the end, '\0' is returned.
	 */
	private char get() {
		if (this.pos < this.source.length()) {
			char c = this.source.charAt(this.pos++);
			if (c == '\n') {
				this.line++;
				this.indent = -1;
			} else if (c == '\r') {
				if (this.pos < this.source.length() && this.source.charAt(this.pos) != '\n') {
					this.line++;
					this.indent = -1;
				}
			} else {
				this.indent++;
			}
			return c;
		}
		return '\0';
	}

	private char peek() {
		return this.pos < this.source.length() ? this.source.charAt(this.pos) : '\0';
	}

	/**
	 * Reads the next character, even at the end of input, and fails when it is not c.
	 */
	private void consume(char c) throws AssemblerException {
		if (this.get() != c) {
			throw this.exception("Expected \"" + c + "\"");
		}
	}

	private void next_token() throws AssemblerException {
		while (true) {
			char c = this.get();
			if (this.isWhitespace(c)) {
				continue;
			}
				// The loop also eats the ending newline, or stops at '\0' when the comment runs to
				// the end of the source.
				if (c == ';') {
				// comment
					do {
						c = this.get();
					} while (c != '\0' && c != '\n' && c != '\r');
					continue;
				}
			this.start_indent = this.indent;
			switch (c) {
				// End of input, reached after trailing whitespace or a comment; nothing is
				// emitted, and lex() then adds EOF.
				case '\0':
					return;
				case '(':
					this.emit(TokenType.LEFTPAREN);
				return;
				case ')':
					this.emit(TokenType.RIGHTPAREN);
				return;
				case '{':{
					int startline = this.line;
					int startindent = this.indent;
					// external code
					if (this.peek() == '{') {
						// external block section
						this.get();
						// "{{text}}" yields EXTERNAL_BLOCK with value "text"; the outer braces are
						// dropped and the inner text is kept as is, line breaks included.
						int start = this.pos;
						do {
							c = this.get();
							// The second get() consumes the character after a '}' even when it is
							// not '}', so that character is never tested as the start of a closing
							// pair.
							if (c == '}' && this.get() == '}') {
								this.emit(TokenType.EXTERNAL_BLOCK, this.source.substring(start, this.pos - 2));
								return;
							}
						} while (this.pos < this.source.length());
						// The error points at the opening brace, not at the end of input where the
						// scan stopped.
						throw new AssemblerException(startline, startindent, "Unclosed external block section");
					}
					// external section
					int start = this.pos;
					// A single-brace section ends at the first '}', so it cannot contain '}';
					// "{abc}" yields EXTERNAL with value "abc".
					do {
						c = this.get();
						if (c == '}') {
							this.emit(TokenType.EXTERNAL, this.source.substring(start, this.pos - 1));
							return;
						}
					} while (this.pos < this.source.length());
					throw new AssemblerException(startline, startindent, "Unclosed external section");
				}
				case ':':
					if (this.peek() == '=') {
						// assignment
						this.get();
						this.emit(TokenType.AEQ);
						return;
					}
					this.emit(TokenType.COLON);
				return;
				case '<':{
					char p = this.peek();
					if (p == '<') {
						// shl
						this.get();
						this.emit(TokenType.SHL);
						return;
					}
					if (p == '=') {
						// le
						this.get();
						this.emit(TokenType.LE);
						return;
					}
					this.emit(TokenType.LT);
					return;
				}
				case '=':
					this.emit(TokenType.EQ);
				return;
				case '>':{
					char p = this.peek();
					if (p == '>') {
						// shr
						this.get();
						this.emit(TokenType.SHR);
						return;
					}
					if (p == '=') {
						// ge
						this.get();
						this.emit(TokenType.GE);
						return;
					}
					this.emit(TokenType.GT);
					return;
				}
				case '~':
					this.emit(TokenType.CPL);
				return;
				case '&':
					this.emit(TokenType.AND);
				return;
				case '!':
					// nand
					this.consume('&');
					this.emit(TokenType.NAND);
				return;
				case '^':
					this.emit(TokenType.XOR);
				return;
				case '|':
					this.emit(TokenType.OR);
				return;
				case '+':
					if (this.peek() == '+') {
						// inc
						this.get();
						this.emit(TokenType.PLUSPLUS);

					} else {
						this.emit(TokenType.ADD);

					}
				return;
				// "--" is always read as SUBSAT, so "a--1" gives a, SUBSAT, 1 rather than two
				// subtractions.
				case '-':
					if (this.peek() == '-') {
						// subsat
						this.get();
						this.emit(TokenType.SUBSAT);

					} else {
						this.emit(TokenType.SUB);

					}
				return;
				case '*':
					this.emit(TokenType.MUL);
				return;
				case '/':
					this.emit(TokenType.DIV);
				return;
				case '$':{
					// hex constant
					int start = this.pos;
					while (this.isHex(this.peek())) {
						this.get();
					}
					// start points just past the '$', so equal positions mean no hex digit
					// followed it.
					if (start == this.pos) {
						throw this.exception("Empty hex constant");
					}
					// width
					if (this.peek() == '.') {
						this.get();
						// The width letter is read with get(), so a '.' at the end of input yields
						// '\0' and fails the check.
						char width = this.get();
						if (!this.isWidth(width)) {
							throw this.exception("Invalid width specifier");
						}
					}
					// start - 1 keeps the '$' in the value, and the width suffix is kept too:
					// "$1F.w" yields NUMBER "$1F.w".
					this.emit(TokenType.NUMBER, this.source.substring(start - 1, this.pos));
				return;
				}
				default:
					// Digits count as word characters; a word of digits, with an optional width
					// suffix, is a decimal NUMBER: "123" or "5.b".
					if (this.isWord(c)) {
						int start = this.pos - 1;
						while (this.isWord(this.peek())) {
							this.get();
						}
						String id = this.source.substring(start, this.pos);
						// keyword
						switch (id) {
							case ".addr", ".ADDR" -> this.emit(TokenType.ADDR);
							case ".db", ".DB" -> this.emit(TokenType.DB);
							case "set", "SET" -> this.emit(TokenType.SET);
							case "if", "IF" -> this.emit(TokenType.IF);
							case "goto", "GOTO" -> this.emit(TokenType.GOTO);
							case "inc", "INC" -> this.emit(TokenType.INC);
							case "dec", "DEC" -> this.emit(TokenType.DEC);
							case "call", "CALL" -> this.emit(TokenType.CALL);
							case "return", "RETURN" -> this.emit(TokenType.RETURN);
							case "asmcall", "ASMCALL" -> this.emit(TokenType.ASMCALL);
							case "rand", "RAND" -> this.emit(TokenType.RAND);
							case "exit", "EXIT" -> this.emit(TokenType.EXIT);
							default -> {
								// special case: register
								if (id.matches("[0-9]+(\\.[bBwWlL])?")) {
									this.emit(TokenType.NUMBER, id);
								} else if ((id.length() == 3 || id.length() == 5) && (id.charAt(0) == 'r' || id.charAt(0) == 'R') && this.isHex(id.charAt(1)) && this.isHex(id.charAt(2)) && (id.length() == 3 || id.charAt(3) == '.' && this.isWidth(id.charAt(4)))) {
									this.emit(TokenType.REGISTER, id);
								} else {
									this.emit(TokenType.IDENTIFIER, id);
								}
							}
						}
					} else {
						// The error's column is that of the offending character, since get() has
						// already counted it.
						throw this.exception("Unexpected \"" + c + "\"");

					}
					return;
			}
		}
	}

	private void emit(TokenType t) {
		this.tokens.add(new Token(t, null, this.line, this.start_indent));
	}

	private void emit(TokenType t, String value) {
		this.tokens.add(new Token(t, value, this.line, this.start_indent));
	}

	private boolean isHex(char c) {
		if (this.isDigit(c) || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F') {
			return true;
		} else {
			return false;
		}
	}

	private boolean isDigit(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		} else {
			return false;
		}
	}

	private boolean isWhitespace(char c) {
		if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
			return true;
		} else {
			return false;
		}
	}

	private boolean isWord(char c) {
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '.' || c == '_' || this.isDigit(c)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isWidth(char c) {
		if (c == 'b' || c == 'B' || c == 'w' || c == 'W' || c == 'l' || c == 'L') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the position of the last character read, which for most errors is the character that
	 * broke the rule.
	 */
	private AssemblerException exception(String message) {
		return new AssemblerException(this.line, this.indent, message);
	}

}
