// SKELETON: to be written
package tridium.nre.drivers;

import tridium.nre.Driver;

public class TimersDriver extends Driver
{
  public int addSoftTimer(TimerListener l, int seconds) { throw new UnsupportedOperationException(); }
  public void cancelTimer(int id) { throw new UnsupportedOperationException(); }
  public TimersDriver() { super("timers"); }
}
