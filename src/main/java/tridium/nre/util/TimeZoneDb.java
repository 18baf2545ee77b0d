/*
 * Loads time zone definitions from timezones.txt into a static Zone array on the first call to
 * list(), then finds zones there by id. read() builds the file path from the platform home and
 * falls back to an empty array if loading fails. read(String) turns each data line into a Zone.
 * toTimeZone turns a Zone into a SimpleTimeZone with its daylight rules.
 */
package tridium.nre.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import tridium.nre.Nre;

/**
 * TimeZoneDb holds known time zones.
 */

public class TimeZoneDb
{

//////////////////////////////////////////////////////////////////////////
// API
//////////////////////////////////////////////////////////////////////////

  public static Zone[] list()
  {
    // The first call loads the array and later calls reuse it. An empty array from a failed load
    // is kept too, so the file is not read again.
    if (list == null)
    {
      list = read();
    }
    return list;
  }

//////////////////////////////////////////////////////////////////////////
// Init
//////////////////////////////////////////////////////////////////////////

  private static final Zone[] read()
  {
    String sep = File.separator;
    String home = Nre.platform().home();
    StringBuffer buffer = new StringBuffer();
    // The home string is appended with no separator, so it must already end in one; home "/opt/x/"
    // gives "/opt/x/nre/lib/timezones.txt".
    buffer.append(home).append("nre").append(sep)
      .append("lib").append(sep)
      .append("timezones.txt");
    String path = buffer.toString();
    try
    {
      return read(path);
    }
    catch (Exception e)
    {
      System.out.println("ERROR: Cannot load " + path);
      System.out.println("  " + e);
      // Any I/O or parse failure ends here, so list() still returns an array and get() returns
      // null.
      return new Zone[0];
    }
  }

  /**
   * Read zones from a file with one '|' separated zone per line;
   * blank lines and lines starting with '#' are skipped.
   */

  public static Zone[] read(String file)
    throws Exception
  {
    // Open the file for reading.
    File mapfile = new File(file);
    
    // Construct a vector of Zones, one Zone per entry line in the file.
    Vector vect = new Vector();
    BufferedReader buf = new BufferedReader(new FileReader(mapfile));
    String line;
    while ((line = buf.readLine()) != null)
    {
      line = line.trim();
      if (line.length() == 0) continue;
      if (line.charAt(0) == '#') continue;
      // The fields come in order: id, raw offset, then start month, day, day of week and time,
      // then the same four for the end. Tokens after the tenth are ignored. A missing field throws
      // NoSuchElementException and a non-integer throws NumberFormatException, which aborts the
      // whole read.
      StringTokenizer tokens = new StringTokenizer(line, "|");
      Zone zone = new Zone();
      zone.id = tokens.nextToken();
      zone.rawOffset = Integer.parseInt(tokens.nextToken());
      zone.startMonth = Integer.parseInt(tokens.nextToken());
      zone.startDay = Integer.parseInt(tokens.nextToken());
      zone.startDayOfWeek = Integer.parseInt(tokens.nextToken());
      zone.startTime = Integer.parseInt(tokens.nextToken());
      zone.endMonth = Integer.parseInt(tokens.nextToken());
      zone.endDay = Integer.parseInt(tokens.nextToken());
      zone.endDayOfWeek = Integer.parseInt(tokens.nextToken());
      zone.endTime = Integer.parseInt(tokens.nextToken());
      vect.addElement(zone);
    }

    buf.close();

    // Convert the zones vector to an array.
    Zone[] result = new Zone[vect.size()];
    vect.copyInto(result);
    return result;
  }

//////////////////////////////////////////////////////////////////////////
// Query
//////////////////////////////////////////////////////////////////////////

  public static Zone get(String id)
  {
    // This is a linear, case-sensitive search, and the first match wins when ids repeat. A null id
    // throws NullPointerException.
    Zone[] list = list();
    for (int i=0; i<list.length; ++i)
      if (id.equals(list[i].id)) return list[i];
    return null;
  }

  public static class Zone
  {
    public TimeZone toTimeZone()
    {
      // The values pass unchanged to SimpleTimeZone, which reads months from 0 and throws
      // IllegalArgumentException on invalid rule values.
      return new SimpleTimeZone(rawOffset, id,
        startMonth, startDay, startDayOfWeek, startTime,
        endMonth, endDay, endDayOfWeek, endTime);
    }

    public String toString() { return id; }
    public String id;
    /**
     * Only read(String) sets these fields; as part of the outer class it can reach them.
     */
    private int rawOffset;
    private int startMonth, startDay, startDayOfWeek, startTime;
    private int endMonth, endDay, endDayOfWeek, endTime;
  }

//////////////////////////////////////////////////////////////////////////
// Data
//////////////////////////////////////////////////////////////////////////

  private static Zone[] list;
}
