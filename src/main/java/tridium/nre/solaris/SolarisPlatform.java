/*
 * Implements the Platform calls for Solaris through JNI natives in the solarisPlatform library.
 * Every native-backed method first calls Natives.load and, if the library is not loaded, returns a
 * fallback ("unknown", -1 or null) or does nothing. reboot and shutdown go through system, so
 * without the library they silently do nothing. The constructor reads the home property and probes
 * the environment, which already triggers the library load. It then registers default driver class
 * names and loads jars from the modules folder.
 */
package tridium.nre.solaris;

import java.io.File;
import java.io.IOException;

import tridium.nre.Platform;

/**
 * SolarisPlatform backed by a native library.
 *
 */
public class SolarisPlatform
  extends Platform
{
  public final String getHostId()
  {
    if (Natives.load())
      return getHostId0();
    return "unknown";
  }
  /**
   * The natives are static, so they bind once the class's library is loaded rather than per
   * instance.
   */
  private static final native String getHostId0();
    
/////////////////////////////////////////////////////////////////
// Ticks
/////////////////////////////////////////////////////////////////

  /**
   * @return native tick count, or -1 if the native library is unavailable.
   */
  public final long ticks()
  {
    if (Natives.load())
      return ticks0();
    return -1L;
  }
  private static final native long ticks0();
  
/////////////////////////////////////////////////////////////////
// Environment/System Access
/////////////////////////////////////////////////////////////////

  /**
   * @return environment variable.
   */
  public String getenv(String name)
  {
    if (Natives.load())
      return getenv0(name);
    return null;
  }
  private static final native String getenv0(String name);

  /**
   * @return computed digest for specified data.
   */
  public final byte[] digest(byte[] data)
  {
    if (Natives.load())
      return digest0(data);
    return null;
  }
  private static final native byte[] digest0(byte[] data);

  /**
   * @return status of system call for specified shell command.
   */
  public final int system(String cmd)
  {
    if (Natives.load())
      return system0(cmd);
    return -1;
  }
  private static final native int system0(String cmd);

  /**
   * Dump all threads.
   */
  public final void dumpThreads()
  {
    if (Natives.load())
      dumpThreads0();
  }
  private static final native void dumpThreads0();

/////////////////////////////////////////////////////////////////
// Reboot and shutdown
/////////////////////////////////////////////////////////////////

  /**
   * Reboot platform.
   */
  public final void reboot()
  {
    system("/usr/sbin/reboot");
  }  

  /**
   * Shutdown the platform.
   */
  public final void shutdown()
  {
    system("/usr/sbin/shutdown 0");
  }
    
/////////////////////////////////////////////////////////////////
// Set system time
/////////////////////////////////////////////////////////////////
  
  public final void setSystemTime(long time)
  {
    if (Natives.load())
      setSystemTime0(time);
  }
  private static final native void setSystemTime0(long time);

/////////////////////////////////////////////////////////////////
// Read Only Set
/////////////////////////////////////////////////////////////////
  
  public final void setReadOnly(File path, boolean readOnly)
    throws IOException
  {
    // getCanonicalPath is evaluated only after the library has loaded, so an unresolvable path
    // throws IOException only in that case.
    if (Natives.load())
      setReadOnly0(path.getCanonicalPath(), readOnly);
  }
  private static final native void setReadOnly0(String file, boolean readOnly);

/////////////////////////////////////////////////////////////////
// Natives
/////////////////////////////////////////////////////////////////

  /**
   * Natives is used to load native library if present.
   *
   */
  public static class Natives
  {
    public static boolean load()
    {
      // Only success is remembered: after a failed load the flag stays false, so each later call
      // retries loadLibrary and prints the error and stack trace again.
      if (!nativesLoaded)
      {
        try 
        { 
          System.loadLibrary("solarisPlatform"); 
          nativesLoaded = true;
        }
        catch (Throwable e) 
        { 
          System.out.println("SolarisPlatform ERROR: unable to load native library"); 
          e.printStackTrace();
        }
      }
      return nativesLoaded;
    }
    
    /**
     * Static, so one load result is shared by every SolarisPlatform instance.
     */
    private static boolean nativesLoaded = false;
  }
 
/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Construction.
   */
  public SolarisPlatform()
    throws IOException
  { 
    // home is joined directly to "nre/modules" below, so it must end with a separator; if the
    // property is unset the path becomes "nullnre/modules".
    this.home = System.getProperty("niagara.home");
    // With the library missing, getenv returns null, so isDevEnv is false even when the variable
    // is set.
    this.isDevEnv = this.getenv("niagara_devenv") != null;    
    
    // pre-initialize driver properties
    driverProps.put("driver.timers",  "tridium.nre.drivers.TimersDriver");
    driverProps.put("driver.license", "tridium.nre.drivers.LicenseDriver");
    driverProps.put("driver.socket",  "tridium.nre.drivers.SocketDriver");
    driverProps.put("driver.power",   "tridium.nre.drivers.PowerDriver");
    driverProps.put("driver.watchdog","tridium.nre.drivers.WatchdogDriver");

    // load all jar files from modules folder
    loadJarFiles(new File[] { new File(home + "nre/modules") });
  }

  private boolean isDevEnv;
}
