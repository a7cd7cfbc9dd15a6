package quavonex.model.cscripting;

/**
 * One lexed token: its type, its text where the type has one (else null), and the line and column
 * where it starts.
 */
class Token {

	final TokenType type;
	final String value;
	final int line;
	final int indent;

	Token(TokenType type, String value, int line, int indent) {
		this.type = type;
		this.value = value;
		this.line = line;
		this.indent = indent;
	}
}
