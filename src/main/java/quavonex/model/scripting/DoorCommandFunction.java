/*
 * Converts between the text form door(n) and a two-byte big-endian door command. The id is stored
 * as n plus 0x500 when that stays below 0x700, and otherwise moved into the range from 0xE00 up,
 * so the encoded high byte is 0x05, 0x06 or 0x0E. matchBinary accepts exactly those three. execute
 * writes nothing and returns 1.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import quavonex.model.DataSource;
import quavonex.model.Saga2;

class DoorCommandFunction extends ScriptFunction
{
  @Override
  public int disassemble(StringBuilder b, DataSource data, int index)
  {
    b.append("door(");
        int door = (data.readByte(index + 1) << 8) | data.readByte(index + 2);
    // encoded values from 0xE00 up stand for the ids past 0x700
    if (door >= 0xe00)
    {
      door = (door - 0xe00) + 0x700;
    }
    // Ids 0 to 0x1FF come from 0x500 to 0x6FF; for example, 0x612 gives 0x112.
    door -= 0x500;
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
    int commandtype = data.readByte(index + 1);
    // These are the possible high bytes after encoding: 0x05 and 0x06 for ids below 0x200, and
    // 0x0E for ids from 0x200 up.
    if (commandtype == 0x05 || commandtype == 0x06 || commandtype == 0x0E)
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean matchText(String id)
  {
    return id.equals("door");
  }

  // Script format is simply
  // door(door-id)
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
    door += 0x500;
    // Example: id 0x250 gives 0x750, which moves to 0xE50 and is written as 0x0E, 0x50;
    // disassemble maps 0xE50 back to 0x750 and then to 0x250.
    if (door >= 0x700)
    {
      door = (door - 0x700) + 0xE00;
    }
    out.write((byte) (door >> 8));
    out.write((byte) (door & 0xFF));
    return index;
  }

}
