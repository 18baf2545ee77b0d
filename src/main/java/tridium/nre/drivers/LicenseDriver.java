package tridium.nre.drivers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import tridium.nre.Driver;
import tridium.nre.LicenseException;
import tridium.nre.Module;
import tridium.nre.Nre;

/**
 * LicenseDriver checks the licenses installed in the file
 * nre/lib/licenses.properties of the platform home: one line
 * "module=hostId,expires" a license (expires in ms since 1970).
 * The only licenses are the temporary ones which genTemp()
 * gives to the modules that allow them; a license is valid
 * for a module that allows temporary licenses, on the host
 * id that the platform reports, until it expires (at most
 * TEMP_PERIOD ahead).  None is valid, and none is given,
 * where the host id is "unknown".
 */
public class LicenseDriver extends Driver
{
  ////////////////////////////////////////////////////////////////
  // Check
  ////////////////////////////////////////////////////////////////

  /**
   * Throw a LicenseException unless the module is licensed.
   */
  public void checkFeature(String moduleName) throws LicenseException
  {
    // Checked before the file is read, so a host without an id fails the same way whether or not
    // licenses are installed.
    if (Nre.platform().getHostId().equals("unknown"))
      throw new LicenseException("Unknown host id");
    String license;
    // The key is the module name; a missing file reads as empty and so ends in "No license".
    try { license = readLicenses().getProperty(moduleName); }
    catch(IOException e) { throw new LicenseException("Cannot read licenses: " + e); }
    if (license == null)
      throw new LicenseException("No license: " + moduleName);
    // A license without a comma yields host id "", which never matches the platform's.
    if (!hostId(license).equals(Nre.platform().getHostId()))
      throw new LicenseException("License for another host: " + moduleName);
    // An unparsable expiry reads as 0 and so always counts as expired.
    long expires = expires(license);
    long now = System.currentTimeMillis();
    if (expires <= now)
      throw new LicenseException("License expired: " + moduleName);
    Module module = Nre.module(moduleName);
    // An expiry more than TEMP_PERIOD ahead cannot have come from genTemp(), so it is refused, as
    // is one for a module that is not loaded or no longer allows temporary licenses.
    if (expires > now + TEMP_PERIOD || module == null || !module.generateTempLicense())
      throw new LicenseException("Invalid license: " + moduleName);
  }

  ////////////////////////////////////////////////////////////////
  // Dump
  ////////////////////////////////////////////////////////////////

  /**
   * Print the installed licenses and whether each is valid.
   */
  public void dump()
  {
    Properties licenses;
    try { licenses = readLicenses(); }
    catch(IOException e) { System.out.println("Cannot read licenses: " + e); return; }
    if (licenses.isEmpty())
    {
      System.out.println("No licenses installed [" + file() + "]");
      return;
    }
    System.out.println("Licenses [" + file() + "]");
    for(Enumeration e = licenses.keys(); e.hasMoreElements(); )
    {
      String name = (String)e.nextElement();
      String license = licenses.getProperty(name);
      String status = "ok";
      // Each check reads the file again; the status shown is the exception message.
      try { checkFeature(name); }
      catch(LicenseException x) { status = x.getMessage(); }
      System.out.println("  " + name + ": temporary, hostId " + hostId(license) +
        ", expires " + new Date(expires(license)) + " [" + status + "]");
    }
  }

  ////////////////////////////////////////////////////////////////
  // Temporary licenses
  ////////////////////////////////////////////////////////////////

  /**
   * Give a temporary license for this host, TEMP_PERIOD long,
   * to each loaded module whose generateTempLicense() is
   * true and which has no license yet (none is renewed).
   */
  public static void genTemp() throws Exception
  {
    // Read before writing so that every module already listed, even one with an expired license,
    // is skipped.
    Properties licenses = readLicenses();
    String hostId = Nre.platform().getHostId();
    if (hostId.equals("unknown"))
    {
      System.out.println("No temporary licenses: unknown host id");
      return;
    }
    // One expiry shared by every license written in this run.
    long expires = System.currentTimeMillis() + TEMP_PERIOD;
    Module[] modules = Nre.modules();
    // Append mode keeps the existing lines as they are.
    FileWriter out = new FileWriter(file(), true);
    try
    {
      for(int i=0; i<modules.length; ++i)
      {
        String name = modules[i].getName();
        if (!modules[i].generateTempLicense() || licenses.getProperty(name) != null) continue;
        out.write(name + "=" + hostId + "," + expires + "\n");
        System.out.println("Temporary license: " + name + ", expires " + new Date(expires));
      }
    }
    finally
    {
      out.close();
    }
  }

  ////////////////////////////////////////////////////////////////
  // License file
  ////////////////////////////////////////////////////////////////

  private static File file()
  {
    return new File(Nre.platform().home(), "nre/lib/licenses.properties");
  }

  private static Properties readLicenses() throws IOException
  {
    Properties licenses = new Properties();
    // No file means no licenses, not an error.
    if (!file().exists()) return licenses;
    FileInputStream in = new FileInputStream(file());
    try { licenses.load(in); }
    finally { in.close(); }
    return licenses;
  }

  private static String hostId(String license)
  {
    int comma = license.indexOf(',');
    // "h1,5000" gives "h1".
    return comma < 0 ? "" : license.substring(0, comma).trim();
  }

  /** Expiry of a license in ms, 0 when it has none. */
  private static long expires(String license)
  {
    // Without a comma indexOf gives -1, so the whole string is parsed; "h1,5000" gives 5000.
    try { return Long.parseLong(license.substring(license.indexOf(',') + 1).trim()); }
    catch(NumberFormatException e) { return 0; }
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public LicenseDriver() { super("license"); }

  /** How long a temporary license lasts: 30 days. */
  public static final long TEMP_PERIOD = 30L * 24 * 60 * 60 * 1000;
}
