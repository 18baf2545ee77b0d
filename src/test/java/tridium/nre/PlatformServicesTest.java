/*
 * Starts a single child JVM for the whole class. start prepares a home with an extra invalid mime
 * entry and a small time zone table, then runs PlatformServicesMain under SolarisPlatform. Each
 * test then checks one "name=result" line of that shared output through result.
 */
package tridium.nre;

import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The platform services of SolarisPlatform (with its native
 * stand-in) and the Nre helpers, called by PlatformServicesMain
 * run under Nre in one child JVM.
 */
public class PlatformServicesTest
{
  @BeforeClass public static void start() throws Exception
  {
    home = new TestHome();
    // Appends a mapping whose type is invalid, so the run must print the mime warning that
    // mimeTypes checks.
    home.write("nre/lib/mime.properties", home.read("nre/lib/mime.properties") + "bad=nonsense\n");
    home.write("nre/lib/timezones.txt", "# id|rawOffset|...\n\nUTC|0|0|0|0|0|0|0|0|0\n" +
      "Test/Zone|3600000|2|-1|1|3600000|9|-1|1|7200000\n");
    run = home.solaris("tridium.nre.PlatformServicesMain");
  }

  static String result(String name)
  {
    // The leading newline lets a name on the first output line match, and it stops a name from
    // matching the tail of a longer name.
    String out = "\n" + run.out;
    int i = out.indexOf("\n" + name + "=");
    assertTrue(run.toString(), i >= 0);
    // Skips the newline, the name and "=", and stops at the next newline; for "\nticks=201\n" and
    // "ticks" that is index 7 up to 10, giving "201".
    return out.substring(i + name.length() + 2, out.indexOf('\n', i+1));
  }

  @Test public void getenv()
  {
    assertEquals(System.getenv("PATH") + "|null", result("getenv"));
  }

  @Test public void system() throws Exception
  {
    assertEquals("3", result("system"));
    assertEquals("ran\n", home.read("system.txt"));
  }

  @Test public void digest()
  {
    assertEquals("9001-5098-3CD2-4FB0-D696-3F7D-28E1-7F72", result("digest"));
  }

  @Test public void ticks()
  {
    long d = Long.parseLong(result("ticks"));
    assertTrue("" + d, d >= 190 && d < 10000);
  }

  @Test public void setReadOnly()
  {
    assertEquals("true true", result("readOnly"));
  }

  @Test public void seed()
  {
    assertEquals("32 false", result("seed"));
  }

  @Test public void mimeTypes()
  {
    assertEquals("text/html application/x-tridium-jar x/def x/def", result("mime"));
    assertTrue(run.out, run.out.contains("WARNING: Invalid mime type: nonsense [.bad]"));
  }

  @Test public void projectPaths()
  {
    // The dbFormat result maps 0, 1 and 2 to sns, db and xml, so projectConfig(2) is config.xml,
    // projectConfig("x", 1) is config.db, and format 3 is refused.
    assertEquals("refused refused ~/stations/st1/ ~/stations/st1/config.db ~/stations/st1/config.sns " +
      "~/stations/st1/config.xml ~/stations/st1/mail/ ~/stations/x/y/ ~/stations/x/config " +
      "~/stations/x/config.db refused", result("project"));
  }

  @Test public void timeZones()
  {
    assertEquals("[UTC, Test/Zone] Test/Zone 3600000 7200000 3600000 null", result("zones"));
  }

  @Test public void stdoutKeepsLastOutput()
  {
    assertEquals("true true", result("stdout"));
  }

  @Test public void uptime()
  {
    assertEquals("0 hours 0 minutes ", result("uptime"));
  }

  @Test public void databaseFormat()
  {
    assertEquals("012 snsdbxml application/x-tridium-sns text/xml Invalid database format: csv refused",
      result("dbFormat"));
  }

  static TestHome home;
  static TestHome.Run run;
}
