package tridium.nre.drivers;

/**
 * TimerListener is called back by the TimersDriver
 * when a timer it registered expires.
 */
public interface TimerListener
{
  /**
   * Called once when the timer with the specified id
   * expires.  The object is the one the timer was
   * added with (null for soft timers).
   */
  public long timerExpired(int id, Object o);
}
