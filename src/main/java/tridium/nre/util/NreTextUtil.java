package tridium.nre.util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * NreTextUtil is a collection of miscellaneous text utilities.
 */

public class NreTextUtil
{

//////////////////////////////////////////////////////////////////////////
// Digits
//////////////////////////////////////////////////////////////////////////

  /**
   * Convert a digit character to an integer.
   *
   * <p>This method always assumes radix 10.</p>
   *
   * @param digit  Digit.
   * @return       An integer corresponding to the specified digit.
   * @exception IllegalArgumentException  If the digit is not in the range
   * '0'-'9'.
   */

  public static int digit(char digit)
  {
    // Characters below '0' give a negative value and fail the range check below.
    int value = (int)digit - (int)'0';

    // If within range, return value. Otherwise, throw exception.
    if (value >= 0 && value <= 9)
    {
      return value;
    }
    else
    {
      throw new IllegalArgumentException("'" + digit + "'");
    }
  }

  /**
   * Convert a hexadecimal digit character to an integer.
   *
   * <p>This method always assumes radix 16.</p>
   *
   * @param digit  Hexadecimal digit.
   * @return       An integer corresponding to the specified digit.
   * @exception IllegalArgumentException  If the digit is not in the range
   * '0'-'9', 'A'-'F', or 'a'-'f'.
   */

  public static int hexDigit(char digit)
  {
    // Try digit.
    int value = (int)digit - (int)'0';
    // Each range is tried in turn. Anything outside 0-9, A-F and a-f falls through to the
    // exception, e.g. 'f' gives 'f' - 'a' + 10 = 15.
    if (value >= 0 && value <= 9) return value;

    // Try uppercase.
    value = (int)digit - (int)'A' + 10;
    if (value >= 10 && value <= 15) return value;

    // Try lowercase.
    value = (int)digit - (int)'a' + 10;
    if (value >= 10 && value <= 15) return value;

    // Not a hexadecimal digit.
    throw new IllegalArgumentException("'" + digit + "'");
  }

//////////////////////////////////////////////////////////////////////////
// Padding
//////////////////////////////////////////////////////////////////////////

  /**
   * Get a String containing 0 or more spaces.
   *
   * @return  String.
   */

  public static String getSpaces(int size)
  {
    // SPACES covers sizes 0 to 49. Larger or negative sizes land in the catch block.
    try
    {
      return SPACES[size];
    }
    // If there are more spaces than were allowed for, use a StringBuffer.
    catch (ArrayIndexOutOfBoundsException e)
    {
      // If the size is negative, return none.
      if (size < 0) return "";
      
      // Longer runs are built from 49-space chunks. For example, 120 is 49 + 49 + 22.
      int MAX = SPACES.length;
      StringBuffer buffer = new StringBuffer(size);

      // Append as many max spaces strings as necessary.
      while (true)
      {
        if (size < MAX)
        {
          buffer.append(SPACES[size]);
          break;
        }
        else
        {
          buffer.append(SPACES[MAX - 1]);
          // Only MAX - 1 is subtracted because SPACES[MAX - 1] holds 49 spaces, not 50.
          size -= MAX - 1;
        }
      }

      return buffer.toString();
    }
  }

//////////////////////////////////////////////////////////////////////////
// Case
//////////////////////////////////////////////////////////////////////////

  /**
   * Convert a String to lowercase.
   *
   * <p>This method works only on ASCII Strings.</p>
   *
   * @param text     String.
   * @return Lowercase String.
   */

  public static String toLowerCase(String text)
  {
    char[] chars = text.toCharArray();

    // For each character, if 'A' to 'Z', convert to 'a' to 'z'.
    for (int i = 0; i < chars.length; i++)
    {
      char c = chars[i];
      // Setting bit 0x20 maps 'A'-'Z' (0x41-0x5A) onto 'a'-'z' (0x61-0x7A). Other characters,
      // including non-ASCII letters, are left unchanged.
      if (c >= 'A' && c <= 'Z') chars[i] = (char)(c | 0x20);
    }

    return new String(chars);
  }

  /**
   * Convert a character to lowercase.
   *
   * <p>This method works only for ASCII characters.</p>
   *
   * @param c  Character.
   * @return   Lowercase character.
   */

  public static int toLowerCase(int c)
  {
    // Returns an int, so callers comparing against a char need a cast back.
    if (c >= 'A' && c <= 'Z') return c | 0x20;
    else return c;
  }

  /**
   * Convert a String to uppercase.
   *
   * <p>This method works only on ASCII Strings.</p>
   *
   * @param text     String.
   * @return Uppercase String.
   */

  public static String toUpperCase(String text)
  {
    char[] chars = text.toCharArray();

    // For each character, if 'a' to 'z', convert to 'A' to 'Z'.
    for (int i = 0; i < chars.length; i++)
    {
      char c = chars[i];
      // Clearing bit 0x20 with 0xdf maps 'a'-'z' onto 'A'-'Z'.
      if (c >= 'a' && c <= 'z') chars[i] = (char)(c & 0xdf);
    }

    return new String(chars);
  }

//////////////////////////////////////////////////////////////////////////
// Padding
//////////////////////////////////////////////////////////////////////////

  /**
   * Pad a String to the right to achieve the specified length.
   *
   * @param text    String.
   * @param length  Length.
   * @return        Padded text.
   */

  public static String pad(String text, int length)
  {
    return padRight(text, length);
  }

  /**
   * Pad a String to the right to achieve the specified length.
   *
   * @param text    String.
   * @param length  Length.
   * @return        Padded text.
   */

  public static String padRight(String text, int length)
  {
    // Text already at or beyond the length is returned as is, never truncated.
    if (text.length() >= length) return text;
    else
    {
      StringBuffer buffer = new StringBuffer(length);
      buffer.append(text).append(getSpaces(length - text.length()));
      return buffer.toString();
    }
  }

  /**
   * Pad a String to the left to achieve the specified length.
   *
   * @param text    String.
   * @param length  Length.
   * @return        Padded text.
   */

  public static String padLeft(String text, int length)
  {
    // Same rule as padRight: longer text is returned untruncated.
    if (text.length() >= length) return text;
    else
    {
      StringBuffer buffer = new StringBuffer(length);
      buffer.append(getSpaces(length - text.length())).append(text);
      return buffer.toString();
    }
  }

//////////////////////////////////////////////////////////////////////////
// Fix
//////////////////////////////////////////////////////////////////////////

  /**
   * Force a String to be a valid name.
   *
   * @param name        Name.
   * @param allowed     Additional allowed characters.
   * @param replacement Character to replace invalid characters with.
   * @return          Valid name.
   */

  public static String makeValidName(String name, String allowed, char replacement)
  {
    // The name must be non-empty, since chars[0] is read unconditionally. The result always has
    // the same length as the input.
    char[] chars = name.toCharArray();

    // First character must be a letter; force it to be an "x" if not.
    if (!Character.isLetter(chars[0])) chars[0] = 'x';

    // Other characters must be letters or digits, or one of the allowed
    // special characters.
    for (int i = 1; i < chars.length; i++)
    {
      char c = chars[i];
      if (!Character.isLetterOrDigit(c) && allowed.indexOf(c) < 0)
      {
        chars[i] = replacement;
      }
    }

    return new String(chars);
  }

  /**
   * Strip a suffix of an underbar followed by digits from a name,
   * for presenting to the user.
   *
   * @param name the name to check
   * @return the name stripped of the underbar suffix, if it ends in an
   * underbar and digits, otherwise return name unchanged.
   */
  public static String stripUnderbarDigits(String name)
  {
    // If there is no underbar in the name, then there's nothing to strip.
    int index = name.lastIndexOf("_");
    // Only the last underbar is considered, so "a_1_b" is returned unchanged.
    if (index == -1) return name;

    // Based on the last underbar, grab the suffix and see if it's all
    // numeric digits.
    String suffix = name.substring(index + 1);
    // An empty suffix counts as not all digits, so "foo_" keeps its underbar. "foo_12" becomes
    // "foo".
    boolean allDigits = suffix.length() > 0;
    for (int i = 0; i < suffix.length(); i++)
    {
      if (!Character.isDigit(suffix.charAt(i)))
        allDigits = false;
    }

    // If the suffix was all digits, then strip the underbar and digits
    // off of the name.
    return allDigits ? name.substring(0, index) : name;
  }

//////////////////////////////////////////////////////////////////////////
// Parse / Relative
//////////////////////////////////////////////////////////////////////////

  /**
   * Parse a relative path to a String array.
   *
   * @param path  Path.
   * @return      An array of Strings.
   */

  public static String[] parsePath(String path)
  {
    // StringTokenizer skips empty tokens, so leading, trailing and doubled slashes are ignored.
    // "/a//b/" gives {"a", "b"}.
    StringTokenizer tokens = new StringTokenizer(path, "/");
    Vector vect = new Vector(10);
    while (tokens.hasMoreTokens()) vect.addElement(tokens.nextToken());
    String[] result = new String[vect.size()];
    vect.copyInto(result);
    return result;
  }

  /**
   * Get the relative path to a destination from a source.
   * This assumes paths are already normalized.
   *
   * @param from  Source path.
   * @param to    Destination path.
   * @return      Relative path.
   */

  public static String getRelativePath(String from, String to)
  {
    String[] fromTokens = parsePath(from);
    String[] toTokens = parsePath(to);
    String relPath = "";

    // Determine how many common tokens start the two paths.
    int i;
    // After this loop, i is the count of leading tokens the two paths share.
    i = 0;
    for ( ; i < fromTokens.length; i++)
    {
      // If end of 'to' path, break out of loop.
      if (i >= toTokens.length) break;

      // If token not common, break out of loop.
      if (!fromTokens[i].equals(toTokens[i])) break;
    }

    // If common tokens reach end of both paths, they are the same, so
    // return no path.
    if (i == fromTokens.length && fromTokens.length == toTokens.length)
    {
      // Equal paths give an empty string rather than ".".
      return "";
    }

    // Append ".." for each uncommon token in the source path.
    for (int j = 0; j < fromTokens.length - i; j++)
    {
      // For example, from "a/b/c" to "a/d" shares one token, adds "../../", then "d/". After the
      // last slash is cut, the result is "../../d".
      relPath = "../" + relPath;
    }

    // Append each uncommon token in the destination path.
    for (int j = i; j < toTokens.length; j++) relPath += toTokens[j] + '/';

    // Slice off the last slash character, since destination path should
    // not end with a slash character.
    relPath = relPath.substring(0, relPath.length() - 1);
    // relPath is never empty here: unequal paths always add at least one ".." or one destination
    // token, so the substring above is safe.
    return relPath;
  }

//////////////////////////////////////////////////////////////////////////
// Duration
//////////////////////////////////////////////////////////////////////////

  /**
   * Create a duration display String.
   *
   * @param elapsed   Total number of elapsed milliseconds.
   * @return          Display String.
   */

  public static String getDurationString(long elapsed)
  {
    StringBuffer buffer = new StringBuffer();

    // Milliseconds per day, hour and minute. Seconds and smaller units are dropped.
    final long day = 86400000L, hour = 3600000L, minute = 60000L;
    long days, hours, minutes;

    // days, hours, minutes
    days    = elapsed / day;
    hours   = (elapsed % day) / hour;
    minutes = (elapsed % day % hour) / minute;
    // Days are omitted when zero, but hours and minutes are always written. For example, 90061000
    // ms gives "1 day 1 hour 1 minute ", including the trailing space.
    if (days == 1)
    {
      buffer.append(days).append(" day ");
    }
    else if (days > 1)
    {
      buffer.append(days).append(" days ");
    }
    if (hours == 1)
    {
      buffer.append(hours).append(" hour ");
    }
    else
    {
      buffer.append(hours).append(" hours ");
    }
    if (minutes == 1)
    {
      buffer.append(minutes).append(" minute ");
    }
    else
    {
      buffer.append(minutes).append(" minutes ");
    }

    return buffer.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Private
//////////////////////////////////////////////////////////////////////////

  // Spaces Strings indexed by number of spaces
  private static String[] SPACES = new String[50];
  /**
   * SPACES[i] holds exactly i spaces. getSpaces relies on this for its chunk arithmetic.
   */
  static
  {
    SPACES[0] = "";
    for (int i = 1; i < 50; i++) SPACES[i] = SPACES[i - 1] + " ";
  }
}
