package quavonex.model.cscripting;

import java.util.HashMap;
import java.util.Map;

/**
 * The CScript instruction operations.
 */
public enum CScriptOp {
    
    /**
     * Arithmetic/logic instruction.
     */
    SET(0),

    /**
     * If instruction.
     */
    IF(1),

    /**
     * Goto instruction.
     */
    GOTO(2),

    /**
     * Assembler call.
     */
    ASMCALL(3),

    /**
     * Special instruction.
     */
    SPECIAL(4),

    /**
     * CScript subroutine call.
     */
    CALL(5),

    /**
     * Return instruction.
     */
    RETURN(6),

    /**
     * Increment instruction.
     */
    INC(7),

    /**
     * Decrement instruction.
     */
    DEC(8),

    /**
     * Indirect subroutine call.
     */
    CALLINDIRECT(9),

    /**
     * Exit instruction.
     */
    EXIT(31),
    
    /**
     * Encountered an unrecognized CScript instruction.
     */    
    OTHER(-1);

	/**
	 * The unique numeric code for this operator.
	 */
    public final int opcode;

    /**
     * Filled by the static block below, since the constants are constructed before this field is
     * initialised.
     */
    private static Map<Integer, CScriptOp> map = new HashMap<Integer, CScriptOp>();
    
    /**
     * Look up a CScriptOp by its integer opcode.
     * @param op the opcode number
     * @return the CScriptOp, or OTHER if the opcode is unknown
     */
    public static CScriptOp get(int op) {
        // Unmapped opcodes, such as 10 to 30, fall through to OTHER rather than null.
        CScriptOp o = map.get(op);
        if (o == null) {
            return OTHER;
        } else {
            return o;
        }
    }
    
    private CScriptOp(int opcode) {
        this.opcode = opcode;
    }
    
    static {
        // Opcodes must stay unique; a repeated code would overwrite the earlier constant.
        for (CScriptOp op : CScriptOp.values()) {
            map.put(op.opcode, op);
        }
    }
    
}
