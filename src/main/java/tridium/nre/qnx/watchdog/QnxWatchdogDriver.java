/*
 * Wraps a native QNX watchdog behind the WatchdogDriver calls: create derives a per-station name
 * from the platform project path and returns the native result, or -1 if any exception is thrown.
 * start, reset and delete only test the handle against -1 and then call their natives, which
 * receive no handle, so a -1 handle turns them into no-ops.
 */
package tridium.nre.qnx.watchdog;

import tridium.nre.Nre;
import tridium.nre.drivers.WatchdogDriver;

/**
 * QnxWatchdogDriver provides native access to Qnx's Watchdog.
 *
 */
public class QnxWatchdogDriver extends WatchdogDriver
{
  /////////////////////////////////////////////////////////////////
  // Creation
  /////////////////////////////////////////////////////////////////
  
  /**
   * Create using the driver's current logOnly mode.
   */
  public int create() { return create(logOnly); }
  
  /**
   * Create a watchdog named after the current project's station.
   * Returns -1 if the watchdog could not be created.
   */
  public int create(boolean logOnly)
  {
    try
    {
      // Example: a project of "/x/stations/Demo/" loses its last character, keeps the text after
      // the last slash and is lowercased, giving the name "/station_demo"; an empty project string
      // makes substring throw, which lands in the catch.
      String station = Nre.platform().project();
      station = station.substring(0, station.length()-1);
      station = station.substring(station.lastIndexOf('/')+1, station.length()).toLowerCase();
      return create0("/station_" + station, logOnly);
    }
    catch (Exception e) 
    { 
      System.err.println("Could not create engine watchdog for project: " + Nre.platform().project()); 
      return -1; 
    }
  }
  private final native int create0(String name, boolean logOnly);

  /////////////////////////////////////////////////////////////////
  // Start
  /////////////////////////////////////////////////////////////////

  public void start(int watchdog, int timeout) 
  { 
    if (watchdog != -1)
      start0(timeout); 
  }
  
  private final native void start0(int timeout);
  
  /////////////////////////////////////////////////////////////////
  // Reset
  /////////////////////////////////////////////////////////////////

  public void reset(int watchdog, int timeout) 
  { 
    if (watchdog != -1)
      reset0(timeout); 
  }
  
  private final native void reset0(int timeout);

  /////////////////////////////////////////////////////////////////
  // Delete
  /////////////////////////////////////////////////////////////////

  public void delete(int watchdog) 
  { 
    if (watchdog != -1)
      delete0();
  }
  
  private final native void delete0();
}
