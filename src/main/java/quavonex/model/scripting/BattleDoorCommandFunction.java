/*
 * Converts between the text form battle-door(n) and a two-byte binary door command. The binary
 * form stores n plus 0xC00 big-endian in the bytes after index, so the high byte doubles as the
 * command type that matchBinary tests. execute writes nothing and returns 1.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import quavonex.model.DataSource;
import quavonex.model.Saga2;

class BattleDoorCommandFunction extends ScriptFunction
{
  @Override
  public int disassemble(StringBuilder b, DataSource data, int index)
  {
    b.append("battle-door(");
    // Big-endian: byte index+1 is the high byte, so bytes 0x0C, 0x05 give 0xC05 and print as
    // battle-door(5).
    int door = (data.readByte(index + 1) << 8) | data.readByte(index + 2);
    door -= 0xC00;
    b.append(door);
    b.append(')');
    return 1;
  }

  @Override
  public int execute(ByteArrayOutputStream out, DataSource data, int index, Saga2 rom, boolean chomp, int depth)
  {
    return 1;
  }

  @Override
  public boolean matchBinary(DataSource data, int index)
  {
    // The command type is the high byte of the encoded door; 0x0C and 0x0D cover encoded values
    // 0xC00 to 0xDFF, which are door ids 0 to 511.
    int commandtype = data.readByte(index + 1);
    if (commandtype == 0x0C || commandtype == 0x0D)
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean matchText(String id)
  {
    return id.equals("battle-door");
  }

  // Script format is simply
  // battle-door(door-id)
  @Override
  public int assemble(ByteArrayOutputStream out, String id, String source, int index)
  	throws ScriptAssemblerException
  {
    int command_started = index;
    List<String> args = new LinkedList<String>();
    index = ScriptAssembler.get_arg_list(source, index, args);
    if (args.size() != 1)
    {
      throw new ScriptAssemblerException(source, command_started, "wrong number of arguments");
    }
    int door = ArgFormat.parse(args.get(0));
    // Door 5 becomes 0xC05 and is written high byte first as 0x0C then 0x05, mirroring
    // disassemble.
    door += 0xC00;
    out.write((byte) (door >> 8));
    out.write((byte) (door & 0xFF));
    return index;
  }
}
