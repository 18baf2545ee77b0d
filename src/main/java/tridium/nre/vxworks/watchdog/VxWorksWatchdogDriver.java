/*
 * Binds watchdog create, start, reset and delete to native code; the no-argument create passes the
 * logOnly field through to the native create.
 */
package tridium.nre.vxworks.watchdog;

import tridium.nre.drivers.WatchdogDriver;

public class VxWorksWatchdogDriver
  extends WatchdogDriver
{
  public int create()  { return create(logOnly); }

  public native int create(boolean logOnly);
  public native void start(int id, int timeoutSeconds);
  public native void reset(int id, int timeoutSeconds); 
  public native void delete(int id);
}
