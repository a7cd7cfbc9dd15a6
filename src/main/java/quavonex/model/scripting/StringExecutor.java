/*
 * An executor base class: a subclass supplies a string built from the decoded arguments and the
 * ROM, and execute encodes that string into script bytes using the ROM's digraph table.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.List;

import quavonex.model.DigraphTable;
import quavonex.model.Saga2;

abstract class StringExecutor extends Executor
{
    public void execute(ByteArrayOutputStream out,
                        List<Integer> args,
                        Saga2 rom,
                        boolean chomp,
                        int depth)
    {
        String result = getString(args, rom);
        try
        {
            ScriptAssembler.assembleString(out,
                                           result,
                                           DigraphTable.get(rom));
        }
        catch (ScriptAssemblerException e)
        {
            // Encoding errors are rethrown as an unchecked exception, because execute declares no
            // checked exceptions.
            throw new IllegalStateException();
        }
    }

    protected abstract String getString(List<Integer> args, Saga2 rom);
}
