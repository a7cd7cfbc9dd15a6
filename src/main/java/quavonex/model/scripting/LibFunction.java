/*
 * A named script function whose binary form either dispatches to one of a fixed set of child
 * functions or is followed by a run of plain byte arguments. Disassembly and execution ask each
 * child in order whether it matches the binary at index and hand off to the first match. Otherwise
 * they decode length - level BYTE arguments starting level+1 bytes past index. assemble_helper is
 * the text-side counterpart for subclasses and accepts either a '.child' suffix or a parenthesised
 * argument list.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import quavonex.model.DataSource;
import quavonex.model.Saga2;

/** a script function with optional named children and byte arguments. */
abstract class LibFunction extends ScriptFunction
{
  // name, as will appear in assembly code
  private String name;
  protected int level;
  protected int length;
  private ScriptFunction[] children;
  private List<ArgFormat> formats;
  public LibFunction(String name, int level, int length, ScriptFunction[] children)
  {
    this.name = name;
    this.level = level;
    this.length = length;
    this.children = children;
    this.formats = new LinkedList<ArgFormat>();
    // One BYTE format per position from level up to length; when length <= level the list is
    // empty, and ArgFormat.disassemble then returns 0.
    for (int i=level; i<length; ++i)
    {
      formats.add(ArgFormat.BYTE);
    }
  }

  @Override
  public int disassemble(StringBuilder b, DataSource data, int index)
  {
    b.append(name);
    for (ScriptFunction child : children)
    {
      if (child.matchBinary(data, index))
      {
        b.append('.');
        // The child gets the same index and reads the command itself; one is added to its result.
        return 1+child.disassemble(b, data, index);
      }
    }
    // no child target found
    return ArgFormat.disassemble(formats, b, data, index + level + 1);
  }

  @Override
  public int execute(ByteArrayOutputStream out, DataSource data, int index, Saga2 rom, boolean chomp, int depth)
  {
    for (ScriptFunction child : children)
    {
      if (child.matchBinary(data, index))
      {
        return 1 + child.execute(out, data, index, rom, chomp, depth);
      }
    }
    List<Integer> args = new ArrayList<Integer>();
    // Arguments are decoded only to count the bytes they occupy; args is dropped and nothing is
    // written to out.
    return ArgFormat.disassembleAsInts(formats, args, data, index + level + 1);
  }

  @Override
  public boolean matchText(String id)
  {
    return id.equals(name);
  }

  // helper method shared by subclasses
  protected int assemble_helper(ByteArrayOutputStream out, String source, int index)
        throws ScriptAssemblerException
  {
    index = ScriptAssembler.chomp(source, index);
    // A '.' selects a named child, and a '(' starts raw byte arguments; anything else is an error.
    if (index < source.length() && source.charAt(index) == '.')
    {
      // command target
      ++index;

      index = ScriptAssembler.chomp(source, index);
      int start = index;
      StringBuilder b = new StringBuilder();
      index = ScriptAssembler.get_identifier(source, index, b);
      String id = b.toString();
      ScriptFunction f = null;
      // An empty identifier skips the search, so it fails below with an empty name in the message.
      if (!id.isEmpty())
      {
        for (ScriptFunction child : children)
        {
          if (child.matchText(id))
          {
            f = child;
            break;
          }
        }
      }
      if (f == null)
      {
        throw new ScriptAssemblerException(source, start, "unknown name \"" + id + "\" in " + this.name);
      }
      // The child assembles the rest of the text and returns the index where it stopped.
      index = f.assemble(out, id, source, index);
    }
    else if (index < source.length() && source.charAt(index) == '(')
    {
      // parse args
      List<String> args = new LinkedList<String>();
      index = ScriptAssembler.get_arg_list(source, index, args);
      for (String arg : args)
      {
        // Each argument becomes one byte whatever formats holds; write keeps the low eight bits,
        // so $1FF is written as 0xFF.
        int i = ArgFormat.parse(arg);
        out.write(i);
      }
    }
    else
    {
      // Neither '.' nor '(' followed the name, so the error points at the current position.
      throw ScriptAssemblerException.unexpected(source, index);
    }
    return index;
  }
}
