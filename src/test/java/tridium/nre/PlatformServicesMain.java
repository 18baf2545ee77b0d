/*
 * Runs inside the child JVM started by PlatformServicesTest. main looks up a fixed list of
 * no-argument static methods by name, calls each one reflectively and prints one "name=result"
 * line per method, so the test can pick results out of stdout. Each method exercises one Platform
 * service or Nre helper through the shared static platform p, and folds its outcome into a short
 * string.
 */
package tridium.nre;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.TimeZone;

import tridium.nre.util.MimeType;
import tridium.nre.util.TDigest;
import tridium.nre.util.TimeZoneDb;

/**
 * Main class for PlatformServicesTest: run under Nre, it calls
 * each platform service and Nre helper and prints "name=result"
 * (or "name=" and the exception).
 */
public class PlatformServicesMain
{
  public static void main(String[] args) throws Exception
  {
    // Each name must match a static no-argument method below, or getDeclaredMethod throws and main
    // stops; the order here is the print order.
    String[] names = { "getenv", "system", "digest", "ticks", "readOnly", "seed", "mime",
                       "project", "zones", "stdout", "uptime", "dbFormat" };
    for(int i=0; i<names.length; ++i)
    {
      Method m = PlatformServicesMain.class.getDeclaredMethod(names[i], new Class[0]);
      Object r;
      // An exception thrown by a method arrives wrapped by invoke, so getCause unwraps it and its
      // toString is printed as the result.
      try { r = m.invoke(null, new Object[0]); }
      catch(Exception e) { r = e.getCause(); }
      System.out.println(names[i] + "=" + r);
    }
  }

  static Object getenv() { return p.getenv("PATH") + "|" + p.getenv("NRE_NO_SUCH_VARIABLE"); }

  /**
   * The shell command writes system.txt into the home and exits with 3; the "" prefix turns the
   * returned exit code into a string.
   */
  static Object system() { return "" + p.system("echo ran > " + p.home() + "system.txt; exit 3"); }

  static Object digest() { return TDigest.formatDigest(TDigest.digest("abc".getBytes())); }

  static Object ticks() throws Exception
  {
    long t = p.ticks();
    // The test accepts a tick difference from 190 up to 10000 for this 200 ms sleep.
    Thread.sleep(200);
    return "" + (p.ticks() - t);
  }

  static Object readOnly() throws Exception
  {
    File f = new File(p.home(), "ro.txt");
    new FileOutputStream(f).close();
    p.setReadOnly(f, true);
    boolean ro = !Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
    p.setReadOnly(f, false);
    return ro + " " + Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
  }

  static Object seed() throws Exception
  {
    byte[] a = p.seed();
    Thread.sleep(5);
    // Reports the seed length and whether a second seed taken 5 ms later is equal; the test
    // expects 32 and false.
    return a.length + " " + Arrays.equals(a, p.seed());
  }

  static Object mime()
  {
    MimeType def = new MimeType("x/def");
    // Looks up an upper-case extension, a known one, an unknown one and null; the test expects the
    // last two to give def.
    return p.getMimeType("HTML", def) + " " + p.getMimeType("jar", def) + " " +
      p.getMimeType("nope", def) + " " + p.getMimeType(null, def);
  }

  static Object project()
  {
    String s = "";
    String[] bad = { "a/b", "a\\b" };
    for(int i=0; i<bad.length; ++i)
    {
      try { p.setProject(bad[i]); s += "accepted "; }
      catch(IllegalArgumentException e) { s += "refused "; }
    }
    p.setProject("st1");
    s += p.project() + " " + p.projectConfigDb() + " " + p.projectConfigSns() + " " +
      p.projectConfig(2) + " " + p.projectMail() + " " + p.project("/x/y") + " " +
      p.projectConfigBase("x") + " " + p.projectConfig("x", 1);
    try { p.projectConfig(3); s += " accepted"; }
    catch(IllegalArgumentException e) { s += " refused"; }
    // Home paths are rewritten to ~/, so the result does not depend on where the home was created.
    return s.replace(p.home(), "~/");
  }

  static Object zones()
  {
    TimeZone tz = TimeZoneDb.get("Test/Zone").toTimeZone();
    return Arrays.asList(TimeZoneDb.list()) + " " + tz.getID() + " " + tz.getRawOffset() + " " +
      tz.getOffset(1593561600000L) + " " + tz.getOffset(1577836800000L) + " " + TimeZoneDb.get("Nowhere");
  }

  /** More than the 8192 bytes StdOut keeps: it keeps the last ones. */
  static Object stdout() throws Exception
  {
    StringBuffer line = new StringBuffer();
    for(int i=0; i<8300; ++i) line.append((char)('a' + i%26));
    System.out.println(line);
    System.out.println("stdout-mark");
    String all = line + System.lineSeparator() + "stdout-mark" + System.lineSeparator();
    System.err.println("stderr-mark");
    return all.endsWith(new String(Nre.stdout.getBuffer(), "ISO-8859-1")) + " " +
      new String(Nre.stderr.getBuffer(), "ISO-8859-1").endsWith("stderr-mark" + System.lineSeparator());
  }

  static Object uptime() { return Nre.getUptimeString(); }

  static Object dbFormat()
  {
    // Appending "" right after the first parse makes the rest string concatenation, giving "012"
    // rather than the sum of 0, 1 and 2.
    String s = Nre.parseDatabaseFormat("SNS") + "" + Nre.parseDatabaseFormat("db") + Nre.parseDatabaseFormat("Xml") + " " +
      Nre.formatDatabaseFormat(Nre.SNS) + Nre.formatDatabaseFormat(Nre.DB) + Nre.formatDatabaseFormat(Nre.XML) + " " +
      Nre.getDatabaseFormatMimeType(Nre.SNS) + " " + Nre.getDatabaseFormatMimeType(Nre.XML);
    try { Nre.parseDatabaseFormat("csv"); }
    catch(IllegalArgumentException e) { s += " " + e.getMessage(); }
    try { Nre.formatDatabaseFormat(5); }
    catch(IllegalArgumentException e) { s += " refused"; }
    return s;
  }

  /**
   * Set when the class is initialized, before main runs, so every method shares the platform Nre
   * started with.
   */
  static Platform p = Nre.platform();
}
