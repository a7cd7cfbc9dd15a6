package quavonex.model.scripting;

import java.util.List;

import quavonex.model.Saga2;

// Formats the script arguments with a format string and inserts
// the result as a string.
class FormatStringExecutor extends StringExecutor
{
  private String format;
  public FormatStringExecutor(String format)
  {
    this.format = format;
  }
  protected String getString(List<Integer> args, Saga2 rom)
  {
    // Arguments are passed as Integer objects, so the format needs integer conversions such as %d
    // or %x. Extra arguments are ignored.
    return String.format(format, args.toArray());
  }
}
