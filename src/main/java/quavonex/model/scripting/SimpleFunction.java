/*
 * Describes one script opcode by its byte value, its text name, an offset and an ordered list of
 * argument formats. matchBinary and matchText pick the entry. Assemble writes the opcode and has
 * ArgFormat encode the arguments from the source text, while disassemble writes the name and has
 * ArgFormat decode the arguments that follow the opcode byte. Execute decodes the same arguments
 * as integers and passes them to the optional executor. The add methods return this so that they
 * can be chained.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import quavonex.model.DataSource;
import quavonex.model.Saga2;

// simple script function defined by a sequence of formatted arguments
class SimpleFunction extends ScriptFunction
{
    private int opcode;
    private String name;
    /**
     * This is the number of bytes between the script position and this function's own opcode. A
     * child under a one-byte library prefix uses offset 1, so its opcode is read at index+1 and
     * its arguments from index+2.
     */
    private int offset;
    private List<ArgFormat> formats;
    /**
     * When this is null, execute decodes the arguments but writes nothing. addInterpolation and
     * addExecutor each replace it, so whichever is called last wins.
     */
    private Executor executor;

    public SimpleFunction(int opcode, String name)
    {
        this(opcode, name, 0);
    }

    public SimpleFunction(int opcode, String name, int offset)
    {
        this.opcode = opcode;
        this.name = name;
        this.offset = offset;
        formats = new LinkedList<ArgFormat>();
    }

    public SimpleFunction addFormat(ArgFormat format)
    {
        formats.add(format);
        return this;
    }

    public boolean matchBinary(DataSource data, int index)
    {
        if (data.readByte(index + offset) == opcode)
            return true;
        return false;
    }

    public int assemble(ByteArrayOutputStream out,
                        String id,
                        String source,
                        int index)
        throws ScriptAssemblerException
    {
        out.write(opcode);
        return ArgFormat.assemble(formats, out, source, index);
    }

    public boolean matchText(String id)
    {
        return id.equals(name);
    }

    public int disassemble(StringBuilder b, DataSource data, int index)
    {
        b.append(name);
        // Arguments start just past the opcode byte, at index+offset+1.
        return ArgFormat.disassemble(
            formats,
            b,
            data,
            index + offset + 1);
    }

    public int execute(ByteArrayOutputStream out,
                       DataSource data,
                       int index,
                       Saga2 rom,
                       boolean chomp,
                       int depth)
    {
        List<Integer> args = new ArrayList<Integer>();
        int n = ArgFormat.disassembleAsInts(
            formats,
            args,
            data,
            index + offset + 1);
        if (executor != null)
            executor.execute(out, args, rom, chomp, depth);
        return n;
    }

    public SimpleFunction addInterpolation(String s)
    {
        executor = new FormatStringExecutor(s);
        return this;
    }

    public SimpleFunction addExecutor(Executor e)
    {
        executor = e;
        return this;
    }
}
