package quavonex.model.cscripting;

import java.util.HashMap;
import java.util.Map;

/**
 * The CScript expression operations.
 */
public enum CScriptExpr {
    
    /**
     * Assignment.
     */
    SET(0, ":="),
    
    /**
     * Multiplication.
     */
    MUL(1, "*"),
    
    /**
     * Division.
     */
    DIV(2, "/"),
    
    /**
     * Addition.
     */
    ADD(3, "+"),
    
    /**
     * Subtraction.
     */
    SUB(4, "-"),
    
    /**
     * AND.
     */
    AND(5, "&"),
    
    /**
     * OR.
     */
    OR(6, "|"),
    
    /**
     * NAND.
     */
    NAND(7, "!&"),
    
    /**
     * XOR.
     */
    XOR(8, "^"),
    
    /**
     * Complement.
     */
    CPL(9, "~"),
    
    /**
     * Shift right.
     */
    SHR(10, ">>"),
    
    /**
     * Shift left.
     */
    SHL(11, "<<"),
    
    /**
     * Test for equality.
     */
    EQ(12, "="),
    
    /**
     * Test for less than.
     */
    LT(13, "<"),
    
    /**
     * Test for greater than.
     */
    GT(14, ">"),
    
    /**
     * Test for less than or equal to.
     */
    LE(15, "<="),
    
    /**
     * Test for greater than or equal to.
     */
    GE(16, ">="),
    
    /**
     * Saturating subtraction.
     */
    SUBSAT(17, "--"),

    REQ(18, "r="),

    PEQ(19, "p="),
        
    /**
     * End marker.
     */
    END(31, null),

    /**
     * Encountered an unrecognized CScriptExpr.
     */    
    OTHER(-1, null);

	/**
	 * The unique numeric code for this operator.
	 */
    public final int opcode;
    
    /**
     * The lexeme for this operator.
     */
    public final String lexeme;

    /**
     * Filled by the static block, not the constructor: enum constants are built before static
     * fields are initialised, so the map does not exist yet when they run.
     */
    private static Map<Integer, CScriptExpr> map = new HashMap<Integer, CScriptExpr>();
    
    /**
     * Look up a CScriptExpr by its integer code.
     * @param op the code number
     * @return the CScriptExpr, or OTHER if the code is unknown
     */
    public static CScriptExpr get(int op) {
        // Codes with no constant, such as 20 to 30, give null here, so get() never returns null.
        CScriptExpr o = map.get(op);
        if (o == null) {
            return OTHER;
        } else {
            return o;
        }
    }
    
    private CScriptExpr(int opcode, String lexeme) {
        this.opcode = opcode;
        this.lexeme = lexeme;
    }
    
    static {
        // A duplicate opcode would silently replace the earlier entry; OTHER is stored under -1.
        for (CScriptExpr op : CScriptExpr.values()) {
            map.put(op.opcode, op);
        }
    }
    
}
