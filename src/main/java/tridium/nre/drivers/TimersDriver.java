package tridium.nre.drivers;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import tridium.nre.Driver;

/**
 * TimersDriver runs one-shot soft timers on a timer thread
 * and calls back their TimerListener when they expire.
 */
public class TimersDriver extends Driver
{
  ////////////////////////////////////////////////////////////////
  // Timers
  ////////////////////////////////////////////////////////////////

  /**
   * Add a timer which calls listener.timerExpired(id, null) once
   * after the specified number of seconds.  Return its id (>= 0).
   */
  public synchronized int addSoftTimer(TimerListener listener, int seconds)
  {
    // Ids count up from 0, so -1 is never a live id.
    SoftTimer t = new SoftTimer(nextId++, listener);
    timers.put(new Integer(t.id), t);
    // Long multiplication keeps large counts from overflowing int; a negative count makes
    // Timer.schedule throw.
    thread.schedule(t, seconds * 1000L);
    return t.id;
  }

  /**
   * Cancel a timer.  Ids that are unknown (-1) or that
   * have already fired are ignored.
   */
  public synchronized void cancelTimer(int id)
  {
    SoftTimer t = (SoftTimer)timers.remove(new Integer(id));
    if (t != null) t.cancel();
  }

  protected void doLoad() throws Exception
  {
    // A daemon thread, so pending timers never keep the VM running.
    thread = new Timer("timers", true);
  }

  ////////////////////////////////////////////////////////////////
  // SoftTimer
  ////////////////////////////////////////////////////////////////

  class SoftTimer extends TimerTask
  {
    SoftTimer(int id, TimerListener listener)
    {
      this.id = id;
      this.listener = listener;
    }

    public void run()
    {
      synchronized(TimersDriver.this)
      {
        // Whichever of this and cancelTimer removes the entry first wins, so a cancelled timer
        // never calls back.
        if (timers.remove(new Integer(id)) == null) return;
      }
      // Called outside the lock so the listener may take its own locks; any Throwable is caught
      // since an escaping one would end the Timer thread and every later timer.
      try { listener.timerExpired(id, null); }
      catch(Throwable e) { e.printStackTrace(); }
    }

    int id;
    TimerListener listener;
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public TimersDriver() { super("timers"); }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private Timer thread;                       // runs the timers
  private Hashtable timers = new Hashtable(); // Integer id -> SoftTimer
  private int nextId;
}
