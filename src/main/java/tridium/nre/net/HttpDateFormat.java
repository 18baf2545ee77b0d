package tridium.nre.net;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HttpDateFormat reads the dates of HTTP headers such as
 * Last-Modified in the three forms HTTP/1.1 allows.
 */
public class HttpDateFormat
{

////////////////////////////////////////////////////////////////
// Parse
////////////////////////////////////////////////////////////////

  /**
   * Parse an HTTP date into milliseconds since the epoch:
   * RFC 1123 ("Sun, 06 Nov 1994 08:49:37 GMT"), RFC 850
   * ("Sunday, 06-Nov-94 08:49:37 GMT") or asctime
   * ("Sun Nov  6 08:49:37 1994", always GMT).  Throw
   * IllegalArgumentException if it is none of these.
   */
  public static long parse(String s)
  {
    s = s.trim();
    for (int i=0; i<PATTERNS.length; ++i)
    {
      // A new SimpleDateFormat on each try, since instances keep parse state and are not
      // thread-safe. Locale.US keeps day and month names English whatever the default locale is.
      SimpleDateFormat f = new SimpleDateFormat(PATTERNS[i], Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("GMT"));
      // Non-lenient, so a field out of range, such as 32 Nov, is refused instead of rolling over
      // into the next month.
      f.setLenient(false);
      ParsePosition pos = new ParsePosition(0);
      Date d = f.parse(s, pos);
      // The whole trimmed text must be used up. parse(s, pos) stops at the first character it
      // cannot read and still returns a date, so trailing text would pass without this check.
      if (d != null && pos.getIndex() == s.length()) return d.getTime();
    }
    throw new IllegalArgumentException("Invalid HTTP date: " + s);
  }

  /**
   * Tried in this order, and the first full match wins. With "yy", SimpleDateFormat puts a
   * two-digit year within 80 years before and 20 after now, so "94" reads as 1994.
   */
  private static final String[] PATTERNS =
  {
    "EEE, dd MMM yyyy HH:mm:ss zzz",  // RFC 1123
    "EEEE, dd-MMM-yy HH:mm:ss zzz",   // RFC 850
    "EEE MMM d HH:mm:ss yyyy",        // asctime
  };
}
