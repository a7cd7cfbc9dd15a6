package quavonex.model.cscripting;

public enum TokenType {
	// binary operators
	AEQ,
	MUL,
	DIV,
	ADD,
	SUB,
	AND,
	OR,
	NAND,
	XOR,
	CPL,
	SHR,
	SHL,
	
	// binary operators
	EQ,
	LT,
	GT,
	LE,
	GE,
	/**
	 * Also used by Parser as the -- anonymous backward label in statements and addresses.
	 */
	SUBSAT,
	
	// delimiters
	LEFTPAREN,
	RIGHTPAREN,
	PLUSPLUS,
	
	// opcodes
	SET,
	IF,
	GOTO,
	ASMCALL,
	CALL,
	RETURN,
	INC,
	DEC,
	EXIT,
	
	// atoms
	NUMBER,
	RAND,
	REGISTER,
	
	// magic atoms
	DB,
	ADDR,
	COLON,
	IDENTIFIER,	// label
	EXTERNAL,
	
	EXTERNAL_BLOCK,
	
	EOF
}
