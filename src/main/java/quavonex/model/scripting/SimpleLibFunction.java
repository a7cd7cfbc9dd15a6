/*
 * Matches and emits one selector byte of a nested opcode family, and leaves the later bytes to its
 * children through the inherited assemble_helper.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;

import quavonex.model.DataSource;

// library script function selected by an opcode at its level
class SimpleLibFunction extends LibFunction
{
    private int opcode;

    public SimpleLibFunction(int opcode,
                             String name,
                             int level,
                             int length,
                             ScriptFunction[] children)
    {
        super(name, level, length, children);
        this.opcode = opcode;
    }

    public boolean matchBinary(DataSource data, int index)
    {
        // The level counts prefix bytes. At level 0 the opcode sits at index itself, and at level
        // 1 it is the byte after the parent's opcode, as with audio (0x07) under command (0x19).
        if (data.readByte(index + level) == opcode)
            return true;
        return false;
    }

    public int assemble(ByteArrayOutputStream out,
                        String id,
                        String source,
                        int index)
        throws ScriptAssemblerException
    {
        out.write((byte) opcode);
        return assemble_helper(out, source, index);
    }
}
