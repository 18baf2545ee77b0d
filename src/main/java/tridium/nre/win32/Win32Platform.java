/*
 * The Windows platform layer for the Nre runtime. Most OS services are native methods from
 * platform.dll, which the static initializer loads, while the Java side adds setup, locking and
 * file handling. The constructor runs first: it normalizes home, checks the VM, loads driver
 * properties, detects the development environment, picks the AWT toolkit and loads jars. The
 * isDevEnv flag it sets then decides whether jar verification runs and whether modules come from a
 * listing or from jars. Directory locks are .lock files whose open writers are kept in fileLocks.
 */
package tridium.nre.win32;

import com.ms.util.SystemVersionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;

import tridium.nre.Nre;
import tridium.nre.Platform;
import tridium.nre.jar.JarTool;

/**
 * Win32Platform.
 *
 */
public class Win32Platform
  extends Platform
{

////////////////////////////////////////////////////////////////
// Native methods
////////////////////////////////////////////////////////////////

  public native long ticks();

  public native String getenv(String name);

  public native int system(String cmd);

  public native void dumpThreads();

  public native void dumpMonitors();

  public native void reboot();

  public native void shutdown();

  public native String getHostId(boolean dongle);

  native void setSystemTime0(long time);

  native void setReadOnly0(String file, boolean b);

  public native long lastModified0(String file);

  public native void testError();

  public native byte[] digest(byte[] buf);

  public native byte[] seed();

  public native boolean isFlashFileSystem();

  public native boolean ping(String hostName, int timeoutMillis);

////////////////////////////////////////////////////////////////
// Platform
////////////////////////////////////////////////////////////////

  /**
   * Bring up Win32 constructor.
   */
  public Win32Platform()
    throws IOException
  {
    // home
    this.home = System.getProperty("niagara.home");
    if (home == null) Nre.fatal("niagara.home not set");
    // Ensures a trailing backslash so that concatenations like home + "nre\\modules" form valid
    // paths; "C:\niagara" becomes "C:\niagara\".
    if (home.charAt(home.length()-1) != '\\') home = home + "\\";

    // verify that we are using Microsoft VM
    verifyVirtualMachine();

    // driver properties
    try
    {
      File f = new File(home + "nre/lib/drivers.properties");
      FileInputStream in = new FileInputStream(f);
      // The finally block closes the stream even when load throws; a missing or bad file only logs
      // a warning and startup continues.
      try { driverProps.load(in); }
      finally { in.close(); }
    }
    catch(Exception e) { Nre.warning("Cannot load drivers.properties"); }
    // Set after the load, so driver.license always maps to LicenseDriver, overriding any value
    // from the file.
    driverProps.put("driver.license", "tridium.nre.drivers.LicenseDriver");

    // development environment
    isDevEnv = getenv("niagara_devenv") != null;
    if (isDevEnv) System.out.println("*** Development Environment ***");

    // system properties
    if (Nre.isJview())
      System.getProperties().put("awt.toolkit", "tridium.nre.win32.NiagaraJViewToolkit");
    else
      System.getProperties().put("awt.toolkit", "tridium.nre.win32.NiagaraSunToolkit");

    // jar files
    File[] jarDirs = new File[2];
    jarDirs[0] = new File(home + "nre\\modules");
    // Outside the development environment the second slot stays null.
    if (isDevEnv) jarDirs[1] = new File(home + "adm\\lib");
    loadJarFiles(jarDirs);
  }

  /**
   * Skip jar verification in development environment.
   */
  public void verifyJarFiles()
  {
    // In the development environment jar verification is skipped entirely.
    if (!isDevEnv) super.verifyJarFiles();
  }

  /**
   * Verify Microsoft virtual machine.
   */
  public void verifyVirtualMachine()
  {
    // if not Microsoft vendor, then bail
    if (!System.getProperty("java.vendor", "").startsWith("Microsoft")) return;

    // Any Throwable here, such as a missing class or an absent or non-numeric version property,
    // ends in exit code -1.
    try
    {
      // verify VM version (try to load class, if fails then we not Microsoft VM)
      Class.forName("com.ms.util.SystemVersionManager");

      Properties info = com.ms.util.SystemVersionManager.getSystemComponentVersion("VM");
      String infoString = info.getProperty("Description");
      int major = Integer.parseInt(info.getProperty("MajorVersion"));
      int minor = Integer.parseInt(info.getProperty("MinorVersion"));
      int build = Integer.parseInt(info.getProperty("BuildIncrement"));

      // if build is less than 3167, then must update
      if (build < 3167)
      {
        Nre.error("Niagara required Microsoft VM build 3167 or greater; running build: " + build);
        // The exit status is the build number itself; for example, build 3100 exits with status
        // 3100.
        System.exit(build);
      }

      // verson string
      String version = "" + major + '.' + minor + '.' + build;
      // Overwrites the standard VM properties with the Microsoft data; for example, major 5, minor
      // 0 and build 3167 give "5.0.3167".
      System.getProperties().put("java.vm.info", infoString);
      System.getProperties().put("java.vm.version", version);
    }
    catch(Throwable e)
    {
      Nre.error("Niagara requires the Microsoft VM");
      System.exit(-1);
    }
  }

  /**
   * Dump Win32 specific usage.
   */
  public void dumpUsage()
  {
    println("");
    println("Niagara Runtime Environment");
    println("");
    println("  nre [-options] <main> [args...]");
    println("");
    dumpCommonOptions();
  }

  /**
   * Get the host id, using the dongle if the "dongle" property is set.
   */
  public String getHostId()
  {
    // The dongle property defaults to false.
    return getHostId(Nre.getPropertyBoolean("dongle", false));
  }

////////////////////////////////////////////////////////////////
// LockDir
////////////////////////////////////////////////////////////////

  public void lock(File dir, String info)
    throws IOException
  {
    // The canonical path makes different spellings of one directory map to the same lock file and
    // the same fileLocks key.
    String dirPath = dir.getCanonicalPath();
    // The lock file sits beside the directory; C:\data\db is locked by C:\data\db.lock.
    File file = new File(dirPath + ".lock");

    // make sure file is not locked
    if (file.exists() && !file.delete())
    {
      // Windows refuses to delete a file another process holds open, so a failed delete means a
      // live lock; a stale file that can be deleted is simply replaced.
      String lockInfo = "";
      try
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        lockInfo = in.readLine();
        in.close();
      }
      catch(IOException e) {}
      // The holder's first line, its info string, goes into the message, or it stays empty if the
      // read fails.
      throw new IOException("File is used by another process: " + lockInfo);
    }

    // claim lock by creating it and storing the object name
    PrintWriter out = new PrintWriter(new FileOutputStream(file));
    // The writer is kept open so that other processes cannot delete the file while the lock is
    // held.
    out.println(info);
    out.flush();

    // hold onto the lock
    if (fileLocks == null) fileLocks = new Hashtable(11);
    // A second lock on the same path replaces the earlier writer in the table.
    fileLocks.put(dirPath, out);
  }

  public void unlock(File dir)
    throws IOException
  {
    if (fileLocks == null) return;
    String dirPath = dir.getCanonicalPath();
    PrintWriter out = (PrintWriter)fileLocks.get(dirPath);
    // Closing the writer releases the lock; the file and the table entry remain, and the next lock
    // call deletes and recreates the file.
    if (out != null) out.close();
  }

  public void setReadOnly(File file, boolean b)
    throws IOException
  {
    // The native call receives the canonical path.
    setReadOnly0(file.getCanonicalPath(), b);
  }

////////////////////////////////////////////////////////////////
// File Systems
////////////////////////////////////////////////////////////////

  /**
   * Convert the native file time (100ns units since 1601) to Java millis.
   */
  public long lastModified(String file)
  {
    long time = lastModified0(file);
    if (time == -1L) return -1;
    // Divides 100ns ticks by 10000 to get milliseconds, then subtracts the 1601-to-1970 offset;
    // 116444736000000000 gives 11644473600000 - EPOCH_DELTA = 0. A native -1 is passed through
    // unchanged.
    return (time / 10000) - EPOCH_DELTA;
  }
  /**
   * The milliseconds between 1601-01-01 and 1970-01-01.
   */
  private static final long EPOCH_DELTA = 11644473600000L;

  /**
   * Set system time.
   */
  public final void setSystemTime(long time)
  {
    // This is the inverse of lastModified: Java time 0 becomes (0 + EPOCH_DELTA) * 10000 =
    // 116444736000000000.
    setSystemTime0((time+EPOCH_DELTA) * 10000);
  }

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  /**
   * Load modules.
   */
  public Hashtable loadModules()
  {
    // Unjars are extracted first, so the jars they produce are present before either loading path
    // runs.
    extractUnjars();
    if (isDevEnv)
      return loadModulesFromListing(new File(home+"adm/lib/modules.txt"));
    else
      return loadModulesFromJars();
  }

  /**
   * Extract .unjar into .jar files.
   */
  private final void extractUnjars()
  {
    try
    {
      File parent = new File(home + "nre\\modules");
      String[] files = parent.list();
      for(int i=0; files != null && i<files.length; ++i)
      {
        // The suffix test ignores case, so ".UNJAR" also matches.
        if (!files[i].toLowerCase().endsWith(".unjar")) continue;
        File f = new File(parent, files[i]);
        System.out.println("*** Unjar: " + f);
        JarTool.extract(f.getPath());
        // Clears the read-only flag so the delete below can succeed.
        setReadOnly(f, false);
        if (!f.delete()) Nre.warning("Cannot delete: " + f);
      }
    }
    catch(Exception e) { Nre.error("Cannot extract unjars", e); }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean isDevEnv;
  /**
   * Maps canonical directory paths to open lock writers; it is created on the first lock call.
   */
  private Hashtable fileLocks;

////////////////////////////////////////////////////////////////
// Static Init
////////////////////////////////////////////////////////////////

  /**
   * Load "platform.dll".
   */
  static
  {
    // A load failure is only printed; each native method then throws UnsatisfiedLinkError when it
    // is called.
    try{ System.loadLibrary("platform"); }
    catch(Throwable e) { e.printStackTrace(); }
  }

}
