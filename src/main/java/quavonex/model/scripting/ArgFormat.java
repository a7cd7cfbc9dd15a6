package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quavonex.model.DataSource;
import quavonex.model.Facing;

/** handles input/output of script function arguments.
 */
abstract class ArgFormat
{
  /** state object passed between nybble functions to keep track of
   *  what nybbles are in and out of the current byte being translated
   */
  private static class Current
  {
    /**
     * Bits of the loaded byte not yet consumed. It goes negative when a format reads past that
     * byte, e.g. -8 after a WORD, so the caller steps over the extra bytes.
     */
    public int bits;
    /**
     * When disassembling, this is the loaded byte, shifted right as nybbles are taken. When
     * assembling, it is the pending byte, with each new nybble shifted in from the top.
     */
    public int data;
  }

  /** parse an argument from binary and add it to the script argument buffer
   *  @return true if an argument was produced.
   */
  public abstract boolean disassemble(StringBuilder b, DataSource data, int index, Current current);
  /**
   * A negative value from disassembleAsInt means the format yields no argument, and nothing is
   * added then.
   */
  public boolean disassemble(List<Integer> b, DataSource data, int index, Current current)
  {
    int value = disassembleAsInt(data, index, current);
    if (value >= 0)
    {
      b.add(value);
      return true;
    }
    return false;
  }
  protected abstract int disassembleAsInt(DataSource data, int index, Current current);

  /** generate binary from given tokens
   *  @param out buffer to append generated binary to
   *  @param source the tokens to take arguments from
   *  @param index token index to start with
   *  @param current state container that carries bits between calls to assemble.
   *  @return the number of tokens consumed
   */
  public abstract int assemble(ByteArrayOutputStream out, List<String> source, int index, Current current)
                throws ScriptAssemblerException;

  /** parse an arbitrary list of ArgFormats
   *  @return number of bytes of binary used */
  public static int disassemble(List<ArgFormat> args, StringBuilder b, DataSource data, int index)
  {
    List<String> out = new ArrayList<String>();
    int length = disassemble(args, out, data, index);
    // If no format produces text, nothing is appended, not even "()". The byte count is returned
    // either way.
    if (!out.isEmpty())
    {
      b.append('(');
      boolean comma = false;
      for (String s : out)
      {
        if (comma)
        {
          b.append(", ");
        }
        b.append(s);
        comma = true;
      }
      b.append(')');
    }
    return length;
  }

  /** parse an arbitrary list of ArgFormats
   *  @return number of bytes of binary used
   *  @param args list of formats to parse, in order
   *  @param out where to append disassembled text to
   */
  protected static int disassemble(List<ArgFormat> args, List<String> out, DataSource data, int index)
  {
    if (args.isEmpty()) { return 0; }
    int length = 0;
    Current current = new Current();
    boolean hasarg = false;
    Iterator<ArgFormat> arg_iter = args.iterator();
    StringBuilder b = new StringBuilder();
    while (arg_iter.hasNext())
    {
      ArgFormat format = arg_iter.next();
      // A new byte is loaded only once the current one is used up. After a WORD, bits is -8, so
      // this runs twice and steps over the byte WORD read directly.
      while (current.bits <= 0)
      {
        current.data = data.readByte(index + length);
        current.bits += 8;
        ++length;
      }
      // The builder is reused for each argument. A format returning false adds nothing to out.
      b.setLength(0);
      // index + length points just past the loaded byte, which is where WORD reads its high byte.
      hasarg = format.disassemble(b, data, index + length, current);
      if (hasarg) { out.add(b.toString()); }
    }
    // Count the bytes the last format read beyond the loaded one.
    while (current.bits < 0)
    {
      current.bits += 8;
      ++length;
    }
    // A partly used byte at the end, such as an odd number of nybbles, is an encoding error.
    if (current.bits != 0)
    {
      throw new IllegalStateException("bad encoding; leftover bits: " + current.bits);
    }
    return length;
  }

  /** parse an arbitrary list of ArgFormats
   *  @return number of bytes of binary used
   *  @param args list of formats to parse, in order
   *  @param out where to append the parsed values to
   */
  protected static int disassembleAsInts(List<ArgFormat> args, List<Integer> out, DataSource data, int index)
  {
    if (args.isEmpty()) { return 0; }
    int length = 0;
    Current current = new Current();
    Iterator<ArgFormat> arg_iter = args.iterator();
    while (arg_iter.hasNext())
    {
      ArgFormat format = arg_iter.next();
      // This steps through bytes the same way as the text version, but collects values instead of
      // text.
      while (current.bits <= 0)
      {
        current.data = data.readByte(index + length);
        current.bits += 8;
        ++length;
      }
      format.disassemble(out, data, index + length, current);
    }
    while (current.bits < 0)
    {
      current.bits += 8;
      ++length;
    }
    if (current.bits != 0)
    {
      throw new IllegalStateException("bad encoding; leftover bits: " + current.bits);
    }
    return length;
  }

  /** generate binary from the given string
   *  @param out buffer to append binary to
   *  @param index start of args
   *  @return index after end of args
   */
  public static int assemble(List<ArgFormat> formats, ByteArrayOutputStream out, String source, int index)
                throws ScriptAssemblerException
  {
    List<String> args = new LinkedList<String>();
    // The returned index is the position in source after the argument list, not a token count.
    index = ScriptAssembler.get_arg_list(source, index, args);
    assemble(formats, args, 0, out);
    return index;
  }

  /** generate binary from the given arg list.
   *  @param formats list of formats to consume
   *  @param args list of tokens to use
   *  @param argindex index to start in token list
   *  @param out buffer to append binary to
   *  @return new index in token list.
   */
  public static int assemble(List<ArgFormat> formats, List<String> args, int argindex, ByteArrayOutputStream out)
                throws ScriptAssemblerException
  {
    // One Current is shared across all formats, so two consecutive nybbles fill one byte.
    Current current = new Current();
    for (ArgFormat format : formats)
    {
      argindex += format.assemble(out, args, argindex, current);
      // A byte is flushed only when two nybbles are pending. BYTE, WORD and TRANSPARENCY write
      // straight to out, so they belong at a byte boundary.
      if (current.bits == 8)
      {
        out.write(current.data);
        current.data = 0;
        current.bits = 0;
      }
    }
    return argindex;
  }

  /** Parse a string as an int. May be in base 10 ('decimal') or base 16
   *  ('hexidecimal'). If an argument has a '$' prefix, it is
   *  interpreted as hex.
   */
  protected static int parse(String token) throws ScriptAssemblerException
  {
    String otoken = token;
    int radix = 10;
    if (token.length() >= 1 && token.charAt(0) == '$')
    {
      radix = 16;
      token = token.substring(1);
    }

    // make formats like "-2" or "+1" throw format errors instead of parsing properly.
    if (token.length() >= 1 && (token.charAt(0) == '-' || token.charAt(0) == '+'))
    {
      throw new ScriptAssemblerException("unknown argument format: \"" + otoken + "\"");
    }
    // An empty token ("" or a lone "$") and values past int range throw NumberFormatException,
    // which is reported as a format error.
    try
    {
      return Integer.parseInt(token, radix);
    }
    catch (NumberFormatException e) { throw new ScriptAssemblerException("unknown argument format: \"" + otoken + "\""); }
  }

  /**
   *  @param token token to parse
   *  @param max max allowed value of parsed number
   *  @return parsed number
   */
  protected static int parse(String token, int max) throws ScriptAssemblerException
  {
    int value = parse(token);
    // The range is 0 to max inclusive. For example, parse(token, 15) accepts "0" to "15" or "$0"
    // to "$F".
    if (value >= 0 && value <= max) { return value; }
    throw new ScriptAssemblerException("argument out of range: \"" + token + "\" (maximum: " + max + ")");
  }

  /** create an ArgFormat that appends a given list of formats
   *  in reverse order.
   */
  public static ArgFormat reverse(ArgFormat... formats)
  {
    final ArgFormat[] formats_arr = formats;
    return new ArgFormat()
    {
      private List<ArgFormat> formats = Arrays.asList(formats_arr);
      public boolean disassemble(StringBuilder b, DataSource data, int index, Current current)
      {
        List<String> args = new ArrayList<String>();
        int originalbits = current.bits;
        // The caller has already loaded a byte. index moves back one byte per 8 unread bits, so
        // the nested formats read that byte again from the start.
        while (current.bits >= 8)
        {
          current.bits -= 8;
          --index;
        }
        // A reversed group must start on a byte boundary, because a pending nybble cannot be
        // shared with the nested formats.
        if (current.bits != 0) { throw new IllegalStateException(); }
        // Bytes consumed are turned back into bits relative to the loaded byte. With 8 bits loaded
        // and 2 bytes consumed, bits becomes -8, so the outer loop skips one more byte.
        current.bits = originalbits - 8 * ArgFormat.disassemble(formats, args, data, index);

        if (!args.isEmpty())
        {
          boolean comma = false;
          // Text is emitted in the reverse of parse order.
          for (int i=args.size()-1; i>=0; --i)
          {
            if (comma)
            {
              b.append(", ");
            }
            b.append(args.get(i));
            comma = true;
          }
          return true;
        }
        // This returns true even when no argument was produced.
        return true;
      }
      public boolean disassemble(List<Integer> args, DataSource data, int index, Current current)
      {
        List<Integer> subargs = new ArrayList<Integer>();
        int originalbits = current.bits;
        while (current.bits >= 8)
        {
          current.bits -= 8;
          --index;
        }
        if (current.bits != 0) { throw new IllegalStateException(); }
        current.bits = originalbits - 8 * ArgFormat.disassembleAsInts(formats, subargs, data, index);

        if (!subargs.isEmpty())
        {
          for (int i=subargs.size()-1; i>=0; --i)
          {
            args.add(subargs.get(i));
          }
          return true;
        }
        return true;
      }
      public int disassembleAsInt(DataSource data, int index, Current current)
      {
        // Only the list and text forms are supported, so the single-int form throws.
        throw new IllegalStateException();
      }
      @Override
      public int assemble(ByteArrayOutputStream out, List<String> source, int index, Current current)
                    throws ScriptAssemblerException
      {
        LinkedList<String> reversed = new LinkedList<String>();
        // Exactly formats.size() tokens are taken, one per format. For "a, b" with formats [BYTE,
        // WORD], BYTE gets b and WORD gets a.
        for (int i=0; i<formats.size(); ++i)
        {
          reversed.addFirst(source.get(index + i));
        }
        // A fresh Current keeps inner nybbles from merging with outer ones. The returned index
        // equals the tokens consumed, since the list starts at 0.
        return ArgFormat.assemble(formats, reversed, 0, out);
      }
    };
  }

  public static final ArgFormat NYBBLE = new ArgFormat()
  {
    @Override
    public boolean disassemble(StringBuilder b, DataSource data, int index, Current current)
    {
      b.append(disassembleAsInt(data, index, current));
      return true;
    }
    @Override
    public int disassembleAsInt(DataSource data, int index, Current current)
    {
      // The low nybble comes out first, so 0x53 gives 3, then 5.
      int nybble = current.data & 0xF;
      current.data >>= 4;
      current.bits -= 4;
      return nybble;
    }

    @Override
    public int assemble(ByteArrayOutputStream out, List<String> source, int index, Current current)
                  throws ScriptAssemblerException
    {
      int nybble = parse(source.get(index), 15);

      // Assembling 3 then 5 gives 0x30, then 0x53, which matches the disassembly order.
      current.data >>= 4;
      current.data |= (nybble << 4) & 0xF0;
      current.bits += 4;
      return 1;
    }
  };

  // consume one nybble from the byte stream and throw it away.
  public static final ArgFormat DISCARD_NYBBLE = new ArgFormat()
  {
    @Override
    public boolean disassemble(StringBuilder b, DataSource data, int index, Current current)
    {
      disassembleAsInt(data, index, current);
      // No text is produced, and -1 keeps the list form from adding a value.
      return false;
    }
    @Override
    public int disassembleAsInt(DataSource data, int index, Current current)
    {
      NYBBLE.disassembleAsInt(data, index, current);
      return -1;
    }
    @Override
    public int assemble(ByteArrayOutputStream out, List<String> source, int index, Current current)
                throws ScriptAssemblerException
    {
      // No token is consumed, and the skipped nybble is written as zero.
      current.data >>= 4;
      current.bits += 4;
      return 0;
    }
  };

  public static final ArgFormat FACING = new ArgFormat()
  {
    @Override
    public boolean disassemble(StringBuilder b, DataSource data, int index, Current current)
    {
      int nybble = disassembleAsInt(data, index, current);
      // Values that have no Facing constant are shown as numbers.
      if (nybble >= 0 && nybble < Facing.values().length)
      {
        b.append(Facing.values()[nybble]);
      }
      else
      {
        b.append(nybble);
      }
      return true;
    }
    @Override
    public int disassembleAsInt(DataSource data, int index, Current current)
    {
      return NYBBLE.disassembleAsInt(data, index, current);
    }

    @Override
    public int assemble(ByteArrayOutputStream out, List<String> source, int index, Current current)
                  throws ScriptAssemblerException
    {
      String arg = source.get(index);
      for (int findex=0; findex < Facing.values().length; ++findex)
      {
        // Names are compared case-sensitively with toString(), the same text disassembly prints.
        // Anything else must be a number from 0 to 15.
        if (Facing.values()[findex].toString().equals(arg))
        {
          current.data >>= 4;
          current.data |= (findex << 4) & 0xF0;
          current.bits += 4;
          return 1;
        }
      }
      // it's not a name. Fall back to integer.
      return NYBBLE.assemble(out, source, index, current);
    }
  };

  /**
   * These values fill a whole byte. Other byte values are shown and accepted as plain numbers.
   */
  private static enum Transparency
  {
    NONE(0),
    LOWER(0x10),
    UPPER(0x20),
    BOTH(0x30);
    private final int value;
    Transparency(int value) { this.value = value; }
  };

  public static final ArgFormat TRANSPARENCY = new ArgFormat()
  {
    @Override
    public boolean disassemble(StringBuilder b, DataSource data, int index, Current current)
    {
      int bits = disassembleAsInt(data, index, current);
      for (Transparency t : Transparency.values())
      {
        if (t.value == bits)
        {
          b.append(t.name());
          return true;
        }
      }
      b.append(bits);
      return true;
    }
    @Override
    public int disassembleAsInt(DataSource data, int index, Current current)
    {
      return BYTE.disassembleAsInt(data, index, current);
    }
    @Override
    public int assemble(ByteArrayOutputStream out, List<String> source, int index, Current current)
                  throws ScriptAssemblerException
    {
      String arg = source.get(index);
      for (Transparency t : Transparency.values())
      {
        if (t.name().equals(arg))
        {
          // This is written directly to out, like BYTE, not through current.
          out.write((byte) t.value);
          return 1;
        }
      }
      return BYTE.assemble(out, source, index, current);
    }
  };


  public static final ArgFormat BYTE = new ArgFormat()
  {
    @Override
    public boolean disassemble(StringBuilder b, DataSource data, int index, Current current)
    {
      b.append(disassembleAsInt(data, index, current));
      return true;
    }
    @Override
    public int disassembleAsInt(DataSource data, int index, Current current)
    {
      // The whole loaded byte is taken, which assumes no nybble has been taken from it.
      int x = current.data;
      current.bits -= 8;
      return x;
    }
    @Override
    public int assemble(ByteArrayOutputStream out, List<String> source, int index, Current current)
                  throws ScriptAssemblerException
    {
      int i = parse(source.get(index), 255);
      // This bypasses current, so pending nybbles are not written before it.
      out.write((byte) i);
      return 1;
    }
  };

  public static final ArgFormat WORD = new ArgFormat()
  {
    @Override
    public boolean disassemble(StringBuilder b, DataSource data, int index, Current current)
    {
      b.append(disassembleAsInt(data, index, current));
      return true;
    }
    @Override
    public int disassembleAsInt(DataSource data, int index, Current current)
    {
      // The low byte is the loaded one and the high byte is the next one, so 0x34 then 0x12 gives
      // 0x1234 (4660). Subtracting 16 leaves bits at -8.
      int word = current.data | (data.readByte(index) << 8);
      current.bits -= 16;
      return word;
    }
    @Override
    public int assemble(ByteArrayOutputStream out, List<String> source, int index, Current current)
                  throws ScriptAssemblerException
    {
      int x = parse(source.get(index), 65535);

      // little-endian: low byte first.
      out.write(x & 0xFF);
      // x is at most 65535, so the high byte fits in eight bits.
      out.write(x >> 8);
      return 1;
    }
  };
}
