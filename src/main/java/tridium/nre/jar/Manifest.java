/*
 * Reads and writes jar manifest text: a main section followed by named per-entry sections, each
 * held as an Attributes object. read gets one line at a time from readLine, which also peeks one
 * byte to learn whether the next line is a space-led continuation. read then joins continuations
 * into a single key and value. A blank line closes a section: the first section becomes the main
 * attributes, and each later one must carry a Name line. write emits the main attributes and then
 * each named section, folding long Name lines with checkContinuation.
 */
package tridium.nre.jar;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Manifest
{
  public static final String NAME = "META-INF/MANIFEST.MF";

  public Attributes getMainAttributes()
  {
    // Created on demand, so callers can fill the main attributes of a new, unread manifest.
    if (mainAttributes == null) mainAttributes = new Attributes();
    return mainAttributes;
  }

  public Attributes getAttributes(String entryName)
    {
    // A leading slash is stripped so "/a/B.class" and "a/B.class" share one key; an empty name
    // throws from charAt.
    if (entryName.charAt(0) == '/') entryName = entryName.substring(1);
    return (Attributes)attributes.get(entryName);
  }

  public void putAttributes(String entryName, Attributes attr)
  {
    if (entryName.charAt(0) == '/') entryName = entryName.substring(1);
    attributes.put(entryName, attr);
  }

  public void write(OutputStream out)
    throws IOException
  {
    DataOutputStream data = new DataOutputStream(out);
    mainAttributes.write(data);
    // Sections come out in Hashtable order, not the order they were added.
    Enumeration e = attributes.keys();
    while(e.hasMoreElements())
    {
      String name = (String)e.nextElement();
      Attributes attr = (Attributes)attributes.get(name);
      StringBuffer s = new StringBuffer(80);
      s.append("Name: ").append(name).append("\r\n");
      checkContinuation(s);
      // writeBytes keeps only the low byte of each char.
      data.writeBytes(s.toString());
      attr.write(data);
    }
    data.flush();
  }

  /**
   * Lines longer than 72 chars, counting the CRLF, are rebuilt with CRLF plus a space after index
   * 71 and after every 71 chars beyond it. For an 80-char line plus CRLF, this gives 72 chars,
   * CRLF, then a space with the last 8 chars, and the CRLF is appended again at the end.
   */
  static void checkContinuation(StringBuffer buf) 
  {
    
    if (buf.length() > 72) 
    {      
      //handle line continuation      
      char[] chars = buf.toString().toCharArray();
      int max = chars.length;
      if (chars[max-2] == '\r' && chars[max-1] == '\n')
        max-=2;
      
      buf.setLength(0);
      for (int i=0; i<max; i++) 
      { // VERY long line which must have continuation
        buf.append(chars[i]);
        if (i>0 && i%71==0) 
          buf.append("\r\n ");
      }
      
      // When a break lands on the last char, the trailing space is dropped, so the line ends with
      // a bare CRLF and no empty continuation is added.
      if (buf.charAt(buf.length()-3) == '\r' && 
          buf.charAt(buf.length()-2) == '\n' &&
          buf.charAt(buf.length()-1) == ' ')
      { // clean up if already has crlf as the last tokens
        buf.setLength(buf.length()-1);
      } 
      else if (chars.length != max)   // add in crlf if it originally had it
        buf.append("\r\n"); 
    }
  }

  public void read(InputStream in)
    throws IOException
  {
    // Cleared so the first section read replaces any existing main attributes.
    mainAttributes = null;
    BufferedInputStream bufIn = new BufferedInputStream(in);

    LineInfo lineInfo = new LineInfo();
    String nextKey = null, nextValue = "";
    Attributes attr = new Attributes();
    String sectionName = null;
    int lineNum = 0;
    int lineLen;
    while ((lineLen = readLine(bufIn, lineInfo)) >= 0)
    {
      ++lineNum;
      // readLine stops at the 80-byte buffer, so any longer physical line also reaches this check
      // and fails.
      if (lineLen > 72) throwException("Line too long", lineNum);

      if (lineInfo.isSectionBreak())
      {
        addAttributes(sectionName, attr, lineNum);
        attr = new Attributes();
        sectionName = null;
        continue;
      }

      // A new logical line sets the key and value; a continuation line's leading space was already
      // consumed by readLine, and its text is appended to the value.
      if (nextKey == null)
      {
        nextKey = lineInfo.getKey();
        nextValue = lineInfo.getValue();
      }
      else
      {
        nextValue += lineInfo.getValue();
      }

      if (!lineInfo.isNextLineContinuation)
      {
        // Only the first Name line, in any letter case, names the section; later ones are stored
        // as ordinary attributes.
        if (isName(nextKey) && sectionName == null)
          sectionName = nextValue;
        else
          addAttributeEntry(attr, nextKey, nextValue, lineNum);
        nextKey = null;
      }
    }

    // At end of input, a trailing unnamed section is dropped once main exists. For
    // "Manifest-Version: 1.0\r\n\r\n", the blank line stores main and nothing more is added, while
    // an empty stream yields empty main attributes.
    if (sectionName != null || mainAttributes == null)
      addAttributes(sectionName, attr, lineNum);
  }

  private final void addAttributes(String name, Attributes attr, int lineNum)
    throws IOException
  {
    if (mainAttributes == null)
    {
      mainAttributes = attr;
    }
    else
    {
      if (name == null) throwException("Section missing Name", lineNum);
      attributes.put(name, attr);
    }
  }

  private final void addAttributeEntry(Attributes attr, String key, String value, int lineNum)
  {
    if (key == null) return;
    attr.putValue(key, value);
  }

////////////////////////////////////////////////////////////////
// Line Reading
////////////////////////////////////////////////////////////////

  private static final int LF = 10;
  private static final int CR = 13;
  private static final int COLON = 58;
  private static final int SPACE = 32;

  /**
   * Returns the line length without its terminator, or -1 at end of input before any byte. For
   * "Name: a/B.class", valuePos is 5, the space after the first colon.
   */
  private final int readLine(BufferedInputStream in, LineInfo info)
    throws IOException
  {
    info.valuePos = -1;
    info.count = 0;

    byte[] buf = info.buf;
    int loc = 0;
    boolean isAfterColon = false;
    while(true)
    {
      int ch = in.read();
      if (loc == 0 && ch == -1)
      {
        loc = -1;
        break;
      }
      if (ch == CR)
      {
        // Marking first lets a lone CR end a line without consuming the next line's first byte.
        in.mark(1);
        if (in.read() != LF) in.reset();
        break;
      }
      if (ch == LF || ch == -1) break;

      if (isAfterColon && ch == SPACE && info.valuePos == -1)
        info.valuePos = loc;

      isAfterColon = ch == COLON;

      buf[loc++] = (byte)ch;
      if (buf.length == loc) break;
    }
    // A following space marks a continuation and is consumed; any other byte is pushed back.
    in.mark(1);
    info.isNextLineContinuation = in.read() == ' ';
    if (!info.isNextLineContinuation) in.reset();
    info.count = loc;

    return loc;
  }

  static class LineInfo
  {
    String getKey()
    {
      // Uses the hibyte constructor with 0, so each byte maps to one char. Without a ": "
      // separator, the whole line is the key.
      if (valuePos == -1) return new String(buf, 0, 0, count);
      return new String(buf, 0, 0, valuePos-1);
    }

    String getValue()
    {
      // For "Name: x", valuePos is 5, so the value starts at byte 6 and is "x".
      if (valuePos == -1) return new String(buf, 0, count);
      return new String(buf, 0, valuePos+1, count-valuePos-1);
    }

    boolean isSectionBreak()
    {
      return count == 0;
    }

    int valuePos = -1;
    /**
     * This fixed size caps every physical line that readLine returns.
     */
    byte[] buf = new byte[80]; // start with a reasonable default size
    boolean isNextLineContinuation;
    int count;
  }

  private final boolean isName(String key)
  {
    // Matches "Name" in any letter case without allocating a new string.
    if (key.length() != 4) return false;
    char ch = key.charAt(0);
    if (ch != 'N' && ch != 'n') return false;
    ch = key.charAt(1);
    if (ch != 'A' && ch != 'a') return false;
    ch = key.charAt(2);
    if (ch != 'M' && ch != 'm') return false;
    ch = key.charAt(3);
    if (ch != 'E' && ch != 'e') return false;
    return true;
  }

  static void throwException(String msg, int line)
    throws IOException
  {
    // A line of -1 leaves out the line suffix.
    if (line != -1)
      throw new IOException(msg + " [line " + line + "]");
    throw new IOException(msg);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private Attributes               mainAttributes;
  /**
   * Maps entry names, without a leading slash, to their section attributes.
   */
  private Hashtable                attributes = new Hashtable(33);

//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

  public Manifest()
  {
  }

  public Manifest(InputStream in)
    throws IOException
  {
    read(in);
  }

}
