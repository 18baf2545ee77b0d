/*
 * Percent-encodes and decodes URL values and parses a CRLF-terminated HTTP header block into a
 * Hashtable keyed by lowercased names. match and check compare a read byte against the expected
 * one and throw IOException with CR and LF spelled out.
 */
package tridium.nre.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Helpers for URL encoding and HTTP header parsing.
 */
public class HttpUtil
{
  /**
   * Escapes only '=', '%', '&' and space; for example "a b=c" becomes "a%20b%3Dc", and every other
   * character passes through.
   */
  public static String encodeUrl(String value)
  {
    StringBuffer sb = new StringBuffer(value.length() + 10);
    char[] c = value.toCharArray();
    for (int i = 0; i < c.length; i++)
    {
      switch (c[i])
      {
        case '=':
          sb.append("%3D");
          break;

        case '%':
          sb.append("%25");
          break;
          
        case '&':
          sb.append("%26");
          break;

        case ' ':
          sb.append("%20");
          break;

        default:
          sb.append(c[i]);
          break;
      }
    }

    return sb.toString();
  }

  /**
   * Accepts uppercase hex only, so lowercase digits such as 'a' throw.
   */
  private final static int fromHex(char c)
  {
    if (c >= '0' && c <= '9')
      return c - '0';
    else if (c >= 'A' && c <= 'F')
      return c - 'A' + 10;
    else
      throw new IllegalArgumentException("Invalid hex character: " + c);
  }
  
  /**
   * Each %XX becomes one char, so "%41" gives "A"; unlike normalizeQueryString, '+' stays as is.
   */
  public static String decodeUrl(String value)
  {
    StringBuffer sb = new StringBuffer(value.length() + 10);
    char[] c = value.toCharArray();
    
    for (int i = 0; i < c.length; i++)
    {
      if (c[i] == '%')
      {
        int b = 0;
        b += fromHex(c[++i]) * 16;
        b += fromHex(c[++i]);
        sb.append((char)b);
      }
      else
      {
        sb.append(c[i]);
      }
    }

    return sb.toString();
  }

  /**
   * Reads "name: value" lines until a line starting with CR, then requires LF; for the line
   * Content-Length: 12 then CRLF and a blank line, it maps "content-length" to "12". Returns null
   * when no header precedes the blank line, and a repeated name keeps its last value.
   */
  public static Hashtable readHeaderFields(InputStream in)
    throws IOException
  {
    Hashtable h = null;
    StringBuffer word = null;
   
    for(;;)
    {  
      String key = null;
      String value = null;

      int b = in.read();
      if (b == -1 || b == '\r')
        break;

      if (word == null)
        word = new StringBuffer(25);
        
      // The name keeps every byte before the colon, including trailing spaces.
      while (b != -1 && b != ':')
      {
        word.append((char)b);        
        b = in.read();
      }
      
      key = word.toString();
      word.setLength(0);
      
      // skip spaces
      b = in.read();
      while (b != -1 && b == ' ')
        b = in.read();

      while (b != -1 && b != '\r')
      {
        word.append((char)b);
        b = in.read();
      }

      check(b, '\r');
      
      value = word.toString();
      word.setLength(0);

      check(in.read(), '\n');

      if (h == null)      
        h = new Hashtable(8);
        
      h.put(key.toLowerCase(), value);
    }

    check(in.read(), '\n');
      
    return h;
  }

  /**
   * Returns the next byte so parsers can verify one byte and advance in one call.
   */
  public static int match(int b, int expect, InputStream in)
    throws IOException
  {
    if (b != expect)
      throw new IOException("Expecting " + charToString(expect) + 
        " not " + charToString(b) + ".");

    return in.read();
  }

  public static void check(int b, int expect)
    throws IOException
  {
    if (b != expect)
      throw new IOException("Expecting " + charToString(expect) + 
        " not " + charToString(b) + ".");
  }

  public static String charToString(int b)
  {
    if (b == '\r')
      return "CR";
    if (b == '\n')
      return "LF";
 
    return "" + (char)b;
  }

  /**
   * Turns '+' into space and %XX into its char, with hex of either case via parseInt; "a+b%2c"
   * gives "a b,". Non-hex digits raise IllegalArgumentException.
   */
  public static String normalizeQueryString(String query)
  {
    StringBuffer ret = new StringBuffer(query.length());
    ret.setLength(0);

    for (int i = 0; i < query.length(); ++i)
    {
      switch (query.charAt(i))
      {
        case '+':
          ret.append(' ');
          break;

        case '%':
          try
          {
            ret.append((char) Integer.parseInt(query.substring(i + 1, i + 3), 16));
            i += 2;
          }
          catch (NumberFormatException e)
          {
            throw new IllegalArgumentException();
          }
          break;

        default:
          ret.append(query.charAt(i));
          break;
      }
    }
    return ret.toString();
  }
}
