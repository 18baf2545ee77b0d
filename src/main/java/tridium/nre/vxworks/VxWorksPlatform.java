/*
 * Supplies the VxWorks platform: fixed flash paths under /tffs, a resource margin chosen by host
 * id, and native methods from the "driver" library for disk space, clock, host id, reboot, digest,
 * events and RS-485 mode. The constructor sends standard output and error to a native console
 * stream, reads the home directory, fills the driver properties and loads module jars; restart is
 * refused, matching isRestartable returning false.
 */
package tridium.nre.vxworks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

import tridium.nre.Nre;
import tridium.nre.Platform;

public class VxWorksPlatform
  extends Platform
{
  static
  {
    // Runs when the class initializes, so the native methods below are bound before any instance
    // exists.
    System.loadLibrary("driver");
  }

  //////////////////////////////////////////////////////////////////
  // Modules
  //////////////////////////////////////////////////////////////////

  public Hashtable loadModules()
  {
    return loadModulesFromJars();
  }

  //////////////////////////////////////////////////////////////////
  // Platform
  //////////////////////////////////////////////////////////////////

  @Override
  public boolean isFlashFileSystem()
  {
    return true;
  }

  @Override
  public native long getAvailableDiskSpace();

  public native long getReservedDiskSpace();

  @Override
  public boolean isVxWorks()
  {
    return true;
  }

  @Override
  public int getLifecycleResourceMargin()
  {
     String hostId = getHostId();
     // Host ids starting with J501 or J502 get a margin of 12000; any other id, such as one
     // starting with J503, gets 20000.
     return (hostId.startsWith("J501") || hostId.startsWith("J502")) ?
       12000 : 20000;
  }

  @Override
  public File getSystemPropertiesFile()
  {
    return new File("/tffs/sys/system.properties");
  }

  @Override
  public File getTimePropertiesFile()
  {
    return new File("/tffs/sys/time.properties");
  }

  public native long ticks();

  @Override
  public native void setSystemTime(long time);

  @Override
  public native String getHostId();

  public native String getHomeDir();

  @Override
  public boolean isRestartable()
  {
    return false;
  }

  @Override
  public void restart()
  {
    throw new IllegalStateException("unsupported");
  }

  @Override
  public native void reboot();

  @Override
  public native byte[ ] digest(byte[ ] buf);

  /**
   * Signal to platform that station has started.
   */
  public native void stationStarted();

  /**
   * Log an event.
   */
  public native void logEvent(String s);

  /**
   * Shutdown.
   */
  public native void shutdown();

  //////////////////////////////////////////////////////////////////
  // Output
  //////////////////////////////////////////////////////////////////

  /**
   * Send event.
   */
  public native void signalEvent(int e);

  //////////////////////////////////////////////////////////////////
  // Comm
  //////////////////////////////////////////////////////////////////

  /**
   * Set the RS-485 enable/disable mode of the named port.
   */
  public native void setRs485Mode(String portName, boolean on);

  public native void setTimeOfDay(int secofday);


  public VxWorksPlatform()
    throws IOException
  {
    // Both streams share one autoflushing PrintStream, so each println pushes its text through the
    // native stream at once.
    PrintStream ps = new PrintStream(new VxWorksOutputStream(), true);
    System.setOut(ps);
    System.setErr(ps);


    // home
    home = getHomeDir();

    // The path is built by plain concatenation, so home must end with a separator; any failure, a
    // missing file included, only logs a warning.
    try
    {
      // if drivers.properties exists, then automatically load the
      // drivers listed in that file
      File f = new File(home + "nre/lib/drivers.properties");
      FileInputStream in = new FileInputStream(f);
      driverProps.load(in);
      in.close();
    }
    catch (Exception e)
    {
      Nre.warning("Cannot load drivers.properties");
    }

    // always load the LicenseDriver
    driverProps.put("driver.license", "tridium.nre.drivers.LicenseDriver");

    // load all *.jar file located in /tffs/modules
    File f = new File("/tffs/modules");
    // The license entry is put after the file is read, so it replaces any driver.license value
    // from drivers.properties; loadJarFiles then gets a one-element array holding /tffs/modules.
    File[] modules = new File[] { f };
    loadJarFiles(modules);

  }
}
