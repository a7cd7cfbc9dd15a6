/*
 * Implementations append bytes for one script command to a stream, given its integer arguments.
 * Some write fixed bytes. Others look up a game string or a bank 3 script in the ROM and run it
 * through ScriptDisassembler.execute from offset 0 with depth raised by one. The overloads wrap no
 * argument or one int into a list, so every implementation sees the list form. chomp is passed on
 * to asDataSource where a string is converted.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import quavonex.model.DataSource;
import quavonex.model.GameScriptIndex;
import quavonex.model.GameString;
import quavonex.model.Item;
import quavonex.model.Monster;
import quavonex.model.Saga2;
import quavonex.model.Script;

// Execute a command from inside a script.
abstract class Executor
{
  /**
   * args is read by position; the lookup executors use args.get(0), so an empty list makes them
   * throw IndexOutOfBoundsException.
   */
  public abstract void execute(ByteArrayOutputStream out, List<Integer> args, Saga2 rom, boolean chomp, int depth);
  public void execute(ByteArrayOutputStream out, Saga2 rom, boolean chomp, int depth)
  {
    execute(out, Collections.<Integer>emptyList(), rom, chomp, depth);
  }
  public void execute(ByteArrayOutputStream out, int arg, Saga2 rom, boolean chomp, int depth)
  {
    execute(out, Arrays.asList(arg), rom, chomp, depth);
  }

  // Write a single int arg as a raw byte; values below 0x70 become 0xff.
  public static final Executor RAW = new Executor()
  {
    public void execute(ByteArrayOutputStream out, List<Integer> args, Saga2 rom, boolean chomp, int depth)
    {
      int value = args.get(0);
      // Values from 0x70 up go to write, which keeps only the low eight bits.
      if (value < 0x70) { out.write(0xff); }
      else { out.write(value); }
    }
  };

  /**
   * Ignores its arguments and writes the same eight bytes each time: TextCommand ordinals mixed
   * with 0x70 to 0x73, in this fixed order.
   */
  public static final Executor TRASH = new Executor()
  {
    public void execute(ByteArrayOutputStream out, List<Integer> args, Saga2 rom, boolean chomp, int depth)
    {
      out.write(ScriptDisassembler.TextCommand.UP.ordinal());
      out.write(0x70);
      out.write(0x71);
      out.write(ScriptDisassembler.TextCommand.LEFT.ordinal());
      out.write(ScriptDisassembler.TextCommand.LEFT.ordinal());
      out.write(ScriptDisassembler.TextCommand.DOWN.ordinal());
      out.write(0x72);
      out.write(0x73);
    }
  };

  public static final Executor ITEM_EXECUTOR = new Executor()
  {
    public void execute(ByteArrayOutputStream out, List<Integer> args, Saga2 rom, boolean chomp, int depth)
    {
      // Takes the name property of item args.get(0) and runs its bytes as a nested script; the
      // cast requires that property value to be a GameString.
      DataSource data = ((GameString) Item.propertyName().getPropertyValue(Item.get(rom, (int) args.get(0)))).asDataSource(chomp);
      ScriptDisassembler.execute(out, data, 0, rom, depth + 1);
    }
  };

  public static final Executor MONSTER_EXECUTOR = new Executor()
  {
    public void execute(ByteArrayOutputStream out, List<Integer> args, Saga2 rom, boolean chomp, int depth)
    {
      // Same as ITEM_EXECUTOR, but for the monster with id args.get(0).
      DataSource data = ((GameString) Monster.propertyName().getPropertyValue(Monster.get(rom, (int) args.get(0)))).asDataSource(chomp);
      ScriptDisassembler.execute(out, data, 0, rom, depth + 1);
    }
  };

  public static final Executor WARP_EXECUTOR = new Executor()
  {
    public void execute(ByteArrayOutputStream out, List<Integer> args, Saga2 rom, boolean chomp, int depth)
    {
      // Runs the warp string numbered args.get(0) as a nested script.
      DataSource data = GameString.getWarp(rom, (int) args.get(0)).asDataSource(chomp);
      ScriptDisassembler.execute(out, data, 0, rom, depth + 1);
    }
  };

  public static final Executor MEMO_BANK_EXECUTOR = new Executor()
  {
    public void execute(ByteArrayOutputStream out, List<Integer> args, Saga2 rom, boolean chomp, int depth)
    {
      // Run the name of a section of script bank 3.
            Name name = GameScriptIndex.get(rom).getSection(3, args.get(0));
      // retrieve text in a datastream

      DataSource data = name.toGameString().asDataSource(chomp);
      // 0xff is written before the section name's text, and two NEWLINE ordinals follow it.
      out.write(0xff);
      ScriptDisassembler.execute(out, data, 0, rom, depth + 1);
      // and two line breaks at the end
      out.write(ScriptDisassembler.TextCommand.NEWLINE.ordinal());
      out.write(ScriptDisassembler.TextCommand.NEWLINE.ordinal());
    }
  };

  public static final Executor MEMO_EXECUTOR = new Executor()
  {
    public void execute(ByteArrayOutputStream out, List<Integer> args, Saga2 rom, boolean chomp, int depth)
    {
      // Runs the whole bank 3 script args.get(0) with no framing bytes; asDataSource takes no
      // chomp flag here, so chomp is unused.
      Script script = GameScriptIndex.get(rom).getScript(3, args.get(0));
      ScriptDisassembler.execute(out, script.asDataSource(), 0, rom, depth + 1);
    }
  };

  public static final Executor GP_N_EXECUTOR = new StringExecutor()
  {
    protected String getString(List<Integer> args, Saga2 rom)
    {
      // as many nines as the last arg says (at most six), followed by GP.
            int i = Math.max(0, 6 - args.get(args.size() - 1));
      // Example: a last arg of 2 gives i = 4 and "99GP"; 0 gives "GP"; 9 is clamped to i = 0,
      // giving "999999GP". A negative last arg makes i exceed 6, so substring throws.
      return "999999".substring(i) + "GP";
    }
  };
}
