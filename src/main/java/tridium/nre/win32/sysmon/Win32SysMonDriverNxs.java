/*
 * Monitors CPU and board temperatures on the NXS through two native libraries and notifies
 * SysMonListener objects when either crosses its limit. doLoad reads the enable flag, poll period
 * and limits from driver properties. startPolling then runs run on its own thread, which opens the
 * native driver on demand, takes debounced readings through readCpuTemperature and
 * readBoardTemperature, and fires callbacks only on a change of state. The latest readings are
 * cached in cpuTemp and boardTemp, which getTemperatures returns without touching hardware.
 */
package tridium.nre.win32.sysmon;

import java.util.Vector;

import tridium.nre.Nre;
import tridium.nre.drivers.SysMonDriver;
import tridium.nre.drivers.SysMonListener;

/**
 * SysMon driver for the NXS running Win32; monitors CPU and
 * board temperatures through the SOM library.
 */
public class Win32SysMonDriverNxs
  extends SysMonDriver
{

  /**
   * Result codes passed to fireCallback; run remembers the last CPU and board code to detect
   * transitions.
   */
  private static final int CPU_TEMP_OK = 0;
  private static final int CPU_TOO_HOT = 1;
  private static final int BOARD_TEMP_OK = 2;
  private static final int BOARD_TOO_HOT = 3;

  /**
   * Limits are applied as reading < limit, so a CPU at exactly 75 counts as too hot.
   */
  private static final int DEFAULT_CPUHI = 75;
  private static final int DEFAULT_BOARDHI = 70;
  /**
   * Poll period in seconds here: run sleeps pollRate * 1000 ms, so the default gives 15000 ms
   * between passes.
   */
  private static final int DEFAULT_POLLRATE = 15;

  private int pollRate = DEFAULT_POLLRATE;
  private int cpuTmpHi = DEFAULT_CPUHI;
  private int boardTmpHi = DEFAULT_BOARDHI;

  /**
   * Set as soon as sysmon.enabled is true; the native driver is opened later, inside run, not
   * during loading.
   */
  private boolean isEnabled = false;
  /**
   * Records whether open0 reported success. run reopens whenever this is false, and a reading of
   * -32000 clears it.
   */
  private boolean open = false;

  /**
   * Last values seen by the polling thread. They are -1 before the first reading and after an
   * exception, and may also hold a negative error code.
   */
  private int cpuTemp = -1;
  private int boardTemp = -1;



  /**
   * load the library & initialize member variables
   */
  public void doLoad()
  {
    super.doLoad();
    loadLibrary("som");
    loadLibrary("sysmonNxs");

    debug = false;

    pollRate = DEFAULT_POLLRATE;
    cpuTmpHi = DEFAULT_CPUHI;
    boardTmpHi = DEFAULT_BOARDHI;

    // If sysmon.enabled is absent or false, polling stays disabled; any text other than true
    // prints an error and also leaves it disabled.
    String s = Nre.platform().getDriverProperty("sysmon.enabled");
    if (s == null)
      return;

    if (s.trim().equalsIgnoreCase("false"))
      return;

    if (!s.trim().equalsIgnoreCase("true"))
    {
      System.out.println("ERROR: driver.properties entry sysmon.enabled" +
        " should be true or false");
      return;
    }

    isEnabled = true;

    try
    {
      s = Nre.platform().getDriverProperty("sysmon.debug").trim();
      if (s.equalsIgnoreCase("true"))
        debug = true;
      else if (s.trim().equalsIgnoreCase("false"))
        debug = false;
      else
        System.out.println("ERROR: driver.properties entry sysmon.debug" +
          " should be true or false");
    }
    catch (NullPointerException npe)
    {
    }

    debug("sysmon.debug=" + debug);

    // A missing property throws NullPointerException on trim and keeps the default, and a
    // malformed number prints an error and keeps it too; a pollRate of 0 or less reverts to 15.
    try
    {
      pollRate = Integer.parseInt(
        Nre.platform().getDriverProperty("sysmon.pollRate").trim());

      if (pollRate <= 0)
        pollRate = DEFAULT_POLLRATE;
    }
    catch (NullPointerException npe)
    {
    }
    catch (NumberFormatException nfe)
    {
      System.out.println("ERROR: driver.properties entry sysmon.pollRate");
    }

    debug("sysmon.pollRate=" + pollRate +"sec");

    try
    {
      cpuTmpHi =
        Integer.parseInt(
          Nre.platform().getDriverProperty("sysmon.cpuTempHi").trim());
    }
    catch (NullPointerException npe)
    {
    }
    catch (NumberFormatException nfe)
    {
      System.out.println("ERROR: driver.properties entry sysmon.cpuTempHi");
    }
    debug("sysmon.cpuTempHi=" + cpuTmpHi);

    try
    {
      boardTmpHi =
        Integer.parseInt(
          Nre.platform().getDriverProperty("sysmon.boardTempHi").trim());
    }
    catch (NullPointerException npe)
    {
    }
    catch (NumberFormatException nfe)
    {
      System.out.println("ERROR: driver.properties entry sysmon.boardTempHi");
    }
    debug("sysmon.boardTempHi=" + boardTmpHi);

    debug("sysmonNxs loaded...");
  }

  protected void open()
  {
    // open0 returning 1 means success; any other value leaves open false, so run retries on its
    // next pass.
    open = open0() == 1;
  }

  protected void close()
  {
    close0();
    open = false;
  }

  protected int readCpuTemperature()
  {
    // read until three consecutive samples agree, giving up after six tries
    int last = readCpuTemperature0();
    int current = last;
    int consec = 0;
    int tries = 0;
    // The loop samples every 500 ms. Readings 40, 41, 41, 41, 41 reset the count once, then match
    // three times and return 41 after four tries. If six tries pass without three matches, or the
    // sleep is interrupted, the method returns -32001.
    while (consec != 3 && tries < 6)
    {
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException ie)
      {
        return -32001;
      }
      current = readCpuTemperature0();
      if (current == last)
        consec++;
      else
      {
        debug("Inconsistent Readings:" + last +
          ":" + current + " consec:" + consec);
        last = current;
        consec = 0;
      }
      tries++;
    }
    if (consec != 3)
      return -32001;
    return current;
  }

  /**
   * Applies the same debounce as readCpuTemperature to the board sensor, with the same -32001
   * failure value.
   */
  protected int readBoardTemperature()
  {
    // read until three consecutive samples agree, giving up after six tries
    int last = readBoardTemperature0();
    int current = last;
    int consec = 0;
    int tries = 0;
    while (consec != 3 && tries < 6)
    {
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException ie)
      {
        return -32001;
      }
      current = readBoardTemperature0();
      if (current == last)
        consec++;
      else
      {
        debug("Inconsistent Readings:" + last +
          ":" + current + " consec:" + consec);
        last = current;
        consec = 0;
      }
      tries++;
    }
    if (consec != 3)
      return -32001;
    return current;
  }

  public void startPolling()
  {
    if (!isEnabled)
    {
      debug("cannot start polling thread because not enabled yet!");
      return;
    }

    // Only the first call after an enabled load creates the thread; started is inherited.
    if (!started)
    {
      new Thread(this, "SysmonNxs").start();
    }

    debug("sysmonNxs started");
    started = true;
  }

  private final native int open0();
  private final native void close0();
  private final native int readCpuTemperature0();
  private final native int readBoardTemperature0();

  public int getCpuTempHiLmt()
  {
    return cpuTmpHi;
  }

  public int getBoardTempHiLmt()
  {
    return boardTmpHi;
  }

  protected void fireCallback(int res, String msg)
  {
    SysMonListener l = null;
    Vector v;
    int i;

    synchronized (this)
    {
      // Iterates over a copy taken under the lock, and an exception from one listener is printed
      // without stopping delivery to the others.
      v = (Vector)listeners.clone();
    }

    for (i = 0; i < v.size(); i++)
    {
      try
      {
        l = (SysMonListener)v.elementAt(i);
        switch (res)
        {
          case CPU_TEMP_OK:
            l.cpuTempOk(msg);
            break;
          case CPU_TOO_HOT:
            l.cpuTooHot(msg);
            break;
          case BOARD_TEMP_OK:
            l.cpuTempOk(msg);
            break;
          case BOARD_TOO_HOT:
            l.cpuTooHot(msg);
            break;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public void run()
  {
    int lastCpuTempRes = CPU_TEMP_OK;
    int currentCpuTempRes = 1;

    int lastBoardTempRes = BOARD_TEMP_OK;
    int currentBoardTempRes = 1;

    boolean cpuTempOk = true;
    boolean mainBoardTempOk;

    try
    {
      Thread.sleep(30000);
    }
    catch (Exception ignored)
    {
    }

    while (true)
    {
      // Opening is retried on every pass until it succeeds, so a driver that becomes available
      // later is picked up without a restart.
      if (!open)
        open();

      if (!open)
      {
        debug("SOM driver not available");
      }
      else
      {
        try
        {
          cpuTemp = readCpuTemperature();
          debug("cpuTemp --> " + cpuTemp);

          // A negative value is an error and skips the limit check and callbacks. A value of
          // -32000 also marks the driver closed, so the next pass calls open() again, while -32001
          // does not.
          if (cpuTemp < 0)
          {
            debug("error reading cpu temperature");
            if (cpuTemp == -32000)
            {
              open = false;
              debug("driver not open");
            }
          }
          else
          {

            // With the default limit of 75, a reading of 74 passes and 75 fails.
            cpuTempOk = (cpuTemp < cpuTmpHi);

            currentCpuTempRes =
              cpuTempOk ? CPU_TEMP_OK : CPU_TOO_HOT;

            // Callbacks fire only when the state flips from the last recorded one, which starts as
            // OK, so a steady overheat fires once.
            if (currentCpuTempRes != lastCpuTempRes)
            {
              if (cpuTempOk)
              {
                debug("mainBoardTempRange  --> PASSED");
                fireCallback(CPU_TEMP_OK, "CPU temp below " +
                  cpuTmpHi);
              }
              else
              {
                debug("cpuTempRange --> FAILED");
                fireCallback(CPU_TOO_HOT, "CPU temp at or above " +
                  cpuTmpHi);
              }
              lastCpuTempRes = currentCpuTempRes;
            }

          }

          // The board is read even when the CPU read failed, and each sensor keeps its own last
          // state.
          boardTemp = readBoardTemperature();
          debug("mainBoardTemp --> " + boardTemp);

          if (boardTemp < 0)
          {
            debug("error reading board temperature");
            if (boardTemp == -32000)
            {
              open = false;
              debug("driver not open");
            }
          }
          else
          {
            mainBoardTempOk = (boardTemp < boardTmpHi);

            currentBoardTempRes =
              mainBoardTempOk ? BOARD_TEMP_OK : BOARD_TOO_HOT;

            if (currentBoardTempRes != lastBoardTempRes)
            {
              if (mainBoardTempOk)
              {
                debug("boardTempRange  --> PASSED");
                fireCallback(BOARD_TEMP_OK, "board temp below " +
                  boardTmpHi);
              }
              else
              {
                debug("boardTempRange --> FAILED");
                fireCallback(BOARD_TOO_HOT, "board temp at or above " +
                  boardTmpHi);
              }
              lastBoardTempRes = currentBoardTempRes;
            }
          }
        }
        catch (Exception e)
        {
          // Resets both cached values, so getTemperatures reports -1 instead of a stale reading.
          debug("exception reading temperatures:" + e);
          cpuTemp = -1;
          boardTemp = -1;
        }
      }
      try
      {
        // Sleeps even when the driver is unavailable, so reopen attempts are spaced by the poll
        // period; an interrupted sleep is logged and the loop continues.
        Thread.sleep(pollRate * 1000);
      }
      catch (Exception e)
      {
        debug(e.getMessage());
      }
    }
  }

  /**
   * Returns the cached value from the last poll: location 0 gives the CPU temperature, 1 gives the
   * board temperature, and anything else gives -1.
   */
  public int getTemperatures(int location)
  {
    int temp;
    switch (location)
    {
      case 1:
        temp = boardTemp;
        break;
      case 0:
        temp = cpuTemp;
        break;
      default:
        temp = -1;
    }
    return temp;
  }
}
