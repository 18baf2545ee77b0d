/*
 * Supplies the QNX target's platform services to the Platform base class, mostly through native
 * methods for disk space, clock, host id, reboot, digests and event signalling, plus fixed
 * property-file locations on the flash file system. A static block loads the native library when
 * the class initializes. The constructor asks native code for the home directory, reads driver
 * properties beneath it, forces the license driver entry, and hands the modules directory to
 * loadJarFiles.
 */
package tridium.nre.qnx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import tridium.nre.Nre;
import tridium.nre.Platform;

/**
 *  QnxPlatform handles loading drivers and booting a qnx platform.
 *
 */
public class QnxPlatform extends Platform
{

  static
  {
    // Catches Throwable so that a missing or failing native library is printed instead of failing
    // class initialization; the native methods would then fail only when called.
    try
    {
      System.loadLibrary("R2platform");
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  public Hashtable loadModules()
  {
    return loadModulesFromJars();
  }
  
  public boolean isFlashFileSystem() { return true; }
  
  public native long getAvailableDiskSpace();
  public native long getReservedDiskSpace();
 
  public boolean isVxWorks() { return false; }

  public int getLifecycleResourceMargin(){return 20000;}

  public File getSystemPropertiesFile() 
                  { return new File("/ffs0/niagara/niagaraR2/sys/system.properties"); }
  
  public File getTimePropertiesFile()
                  { return new File("/ffs0/niagara/niagaraR2/sys/time.properties"); }
  
  public native long ticks();
  
  public native void setSystemTime(long ms);
  
  public native String getHostId();
  
  public native String getHomeDir();
  
  public boolean isRestartable() { return false; }
  public void restart() { throw new IllegalStateException("unsupported"); }
  public native void reboot();
  
  public native byte[] digest(byte[] bytes);
  public native void stationStarted();
  
/////////////////////////////////////////////////////////////////
// Native Methods
/////////////////////////////////////////////////////////////////  
  
  public native void logEvent(String s);
  public native void shutdown();
  public native void signalEvent(int evt);
  public native void setRs485Mode(String portName, boolean on);
  public native void setTimeOfDay(int secofday);

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////
  
  public native InetAddress getLocalHost();
  
  public QnxPlatform()
    throws IOException
  {
    // Home is used as a prefix with no separator added, so it must end in one: a home of /h/ gives
    // /h/nre/lib/drivers.properties.
    home = getHomeDir();
        
    // check for drivers.properties
    try
    {   
      File file = new File(home + "nre/lib/drivers.properties");
      FileInputStream in = new FileInputStream(file);
      driverProps.load(in);
      in.close();
    }
    catch (Exception e)
    {
      // Any failure, a missing file included, only warns; the license entry put next applies
      // either way and replaces any value read from the file.
      Nre.warning("Cannot load drivers.properties");
    }              
    
    // override default qnx specific drivers
    driverProps.put("driver.license", "tridium.nre.drivers.LicenseDriver");
    
    File modulesDir = new File("/ffs0/niagara/niagaraR2/modules");
    File dirs[] = new File[1];
    dirs[0] = modulesDir;
    loadJarFiles(dirs);
  }
}
