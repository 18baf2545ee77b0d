package tridium.nre.drivers;

import java.util.Hashtable;

import tridium.nre.Driver;
import tridium.nre.Nre;

/**
 * WatchdogDriver watches the station: a started watchdog
 * that is not reset before its timeout fires.  A log only
 * watchdog then reports its expiry; any other restarts the
 * platform.  Platforms with a watchdog of their own
 * override every method.
 */
public class WatchdogDriver extends Driver
{
  /////////////////////////////////////////////////////////////////
  // Watchdogs
  /////////////////////////////////////////////////////////////////

  /**
   * Create using the driver's current logOnly mode.
   */
  public int create() { return create(logOnly); }

  /**
   * Create a watchdog and return its id (-1 means none).
   */
  public synchronized int create(boolean logOnly)
  {
    // Ids count up from 0, so a deleted id is not handed out again.
    Dog dog = new Dog(nextId++, logOnly);
    dogs.put(new Integer(dog.id), dog);
    return dog.id;
  }

  /**
   * Start watching: the watchdog fires unless it is
   * reset within the timeout.
   */
  public void start(int id, int timeoutSeconds)
  {
    // Starting is the same as resetting: any running timeout is replaced.
    reset(id, timeoutSeconds);
  }

  /**
   * Restart the watchdog's timeout.
   */
  public synchronized void reset(int id, int timeoutSeconds)
  {
    Dog dog = (Dog)dogs.get(new Integer(id));
    if (dog == null) return;
    // cancelTimer ignores -1, the value of a dog with no timer.
    Nre.timers().cancelTimer(dog.timer);
    // Locks are taken this driver first, then TimersDriver; the timer thread calls back holding
    // neither, so the two never wait on each other.
    dog.timer = Nre.timers().addSoftTimer(dog, timeoutSeconds);
  }

  /**
   * Stop and remove the watchdog.
   */
  public synchronized void delete(int id)
  {
    Dog dog = (Dog)dogs.remove(new Integer(id));
    if (dog == null) return;
    Nre.timers().cancelTimer(dog.timer);
    // A callback already in flight then sees a different id and does nothing.
    dog.timer = -1;
  }

  /////////////////////////////////////////////////////////////////
  // Dog
  /////////////////////////////////////////////////////////////////

  class Dog implements TimerListener
  {
    Dog(int id, boolean logOnly)
    {
      this.id = id;
      this.logOnly = logOnly;
    }

    public long timerExpired(int timerId, Object o)
    {
      synchronized(WatchdogDriver.this)
      {
        if (timerId != timer) return 0;  // reset or deleted meanwhile
        timer = -1;
      }
      // Logging and restart run outside the lock, so reset and delete are not held up.
      if (logOnly)
      {
        Nre.warning("Watchdog " + id + " expired");
      }
      else
      {
        Nre.error("Watchdog " + id + " expired: restart");
        Nre.platform().restart();
      }
      return 0;
    }

    int id;
    boolean logOnly;
    /**
     * -1 means no timer is running.
     */
    int timer = -1;
  }

  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  public WatchdogDriver() { super("watchdog"); }

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  protected boolean logOnly;                // mode of create()
  private Hashtable dogs = new Hashtable(); // Integer id -> Dog
  private int nextId;
}
