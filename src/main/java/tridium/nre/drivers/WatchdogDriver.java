// SKELETON: to be written
package tridium.nre.drivers;

import tridium.nre.Driver;

public class WatchdogDriver extends Driver
{
  protected boolean logOnly;
  public int create() { return create(logOnly); }
  public int create(boolean logOnly) { return -1; }
  public void start(int id, int timeout) { }
  public void reset(int id, int timeout) { }
  public void delete(int id) { }
  public WatchdogDriver() { super("watchdog"); }
}
