/*
 * Watches CPU, board and RAM temperatures through native calls and tells registered listeners when
 * one crosses its high limit. doLoad loads the native libraries and reads the enable flag, debug
 * flag, poll rate and three limits from driver properties. startPolling then starts a thread on
 * run, but only if doLoad enabled it. Each poll opens the native driver if needed, reads nine raw
 * values and keeps three of them for getTemperatures. A callback fires only when a reading's
 * ok/too-hot state changes.
 */
package tridium.nre.win32.sysmon;

import java.util.Vector;

import tridium.nre.Nre;
import tridium.nre.drivers.SysMonDriver;
import tridium.nre.drivers.SysMonListener;

public class Win32SysMonDriverNxt extends SysMonDriver
{

//////////////////////////////////////////////////////////////////////////
//  Constants
//////////////////////////////////////////////////////////////////////////

  /** cpu ok state (value=0) */
  private static final int CPU_TEMP_OK = 0;
  /** cpu too hot state (value=1) */
  private static final int CPU_TOO_HOT = 1;
  /** board ok state (value=2) */
  private static final int BOARD_TEMP_OK = 2;
  /** board too hot state (value=3) */
  private static final int BOARD_TOO_HOT = 3;
  /** ram ok state (value=4) */
  private static final int RAM_TEMP_OK = 4;
  /** ram too hot state (value=5) */
  private static final int RAM_TOO_HOT = 5;

//////////////////////////////////////////////////////////////////////////
//  Fields
//////////////////////////////////////////////////////////////////////////

  /** array of temperature readings from board */
  private int[] temperatures = new int[9];

//////////////////////////////////////////////////////////////////////////
//  Defaults
//////////////////////////////////////////////////////////////////////////

  /** default cpu high temp (75) */
  private static final int DEFAULT_CPUHI = 75;
  /** default board high temp (70) */
  private static final int DEFAULT_BOARDHI = 70;
  /** default ram high temp (75) */
  private static final int DEFAULT_RAMHI = 75;
  /** default poll rate in seconds */
  private static final int DEFAULT_POLLRATE = 15;

//////////////////////////////////////////////////////////////////////////
//  Instance Fields
//////////////////////////////////////////////////////////////////////////

  /** polling rate in seconds */
  private int pollRate = DEFAULT_POLLRATE;
  /** cpu high temperature limit */
  private int cpuTmpHi = DEFAULT_CPUHI;
  /** board high temperature limit */
  private int boardTmpHi = DEFAULT_BOARDHI;
  /** ram high temperature limit */
  private int ramTmpHi = DEFAULT_RAMHI;

  /** is polling enabled? */
  private boolean isEnabled = false;
  /** is the driver open? */
  private boolean open = false;     // monitor is open?

  /** cpu temperature */
  private int cpuTemp = 0;
  /** board temperature */
  private int boardTemp = 0;
  /** ram temperature */
  private int ramTemp = 0;

//////////////////////////////////////////////////////////////////////////
//  Implementation
//////////////////////////////////////////////////////////////////////////

  public void doLoad()
  {
    super.doLoad();
    // If this load fails, the error leaves doLoad before isEnabled is set, so polling stays
    // disabled and no property is read.
    System.load("c:\\windows\\system32\\dmmcl.dll");
    loadLibrary("sysmonNxt");
    debug = false;
    // Settings go back to their defaults first, so on a repeated doLoad a removed or malformed
    // property gives the default rather than an older value.
    pollRate = DEFAULT_POLLRATE;
    cpuTmpHi = DEFAULT_CPUHI;
    boardTmpHi = DEFAULT_BOARDHI;
    ramTmpHi = DEFAULT_RAMHI;

    // Polling is enabled only by "true", ignoring case and surrounding blanks. A missing entry or
    // "false" returns quietly and anything else prints an error; in all three cases no further
    // property is read.
    String val = Nre.platform().getDriverProperty("sysmon.enabled");
    if (val == null) return;
    if (val.trim().equalsIgnoreCase("false")) return;
    if (!val.trim().equalsIgnoreCase("true"))
    {
      System.out.println("ERROR: driver.properties entry sysmon.enabled should be true or false");
      return;
    }
    isEnabled = true;

    try
    {
      // A missing entry gives null, so trim throws NullPointerException, which is caught and
      // leaves debug false. Each setting below handles a missing entry the same way.
      val = Nre.platform().getDriverProperty("sysmon.debug").trim();
      if (val.equalsIgnoreCase("true"))        debug = true;
      else if (val.trim().equalsIgnoreCase("false")) debug = false;
      else   System.out.println("ERROR: driver.properties entry sysmon.debug should be true or false");
    }
    catch (NullPointerException e) { }
    debug("sysmon.debug=" + debug);

    try
    {
      pollRate = Integer.parseInt(Nre.platform().getDriverProperty("sysmon.pollRate").trim());
      // A zero or negative rate falls back to 15 seconds. A non-numeric value keeps the default,
      // because parseInt throws before the assignment.
      if (pollRate <= 0) pollRate = DEFAULT_POLLRATE;
    }
    catch (NullPointerException e) { }
    catch (NumberFormatException e)
    {
      System.out.println("ERROR: driver.properties entry sysmon.pollRate");
    }
    debug("sysmon.pollRate=" + pollRate + "sec");

    try
    {
      // An unparsable limit keeps its default for the same reason, and no range check is applied.
      cpuTmpHi = Integer.parseInt(Nre.platform().getDriverProperty("sysmon.cpuTempHi").trim());
    }
    catch (NullPointerException e) { }
    catch (NumberFormatException e)
    {
      System.out.println("ERROR: driver.properties entry sysmon.cpuTempHi");
    }
    debug("sysmon.cpuTempHi=" + cpuTmpHi);

    try
    {
      boardTmpHi = Integer.parseInt(Nre.platform().getDriverProperty("sysmon.boardTempHi").trim());
    }
    catch (NullPointerException e) { }
    catch (NumberFormatException e)
    {
      System.out.println("ERROR: driver.properties entry sysmon.boardTempHi");
    }
    debug("sysmon.boardTempHi=" + boardTmpHi);

    try
    {
      ramTmpHi = Integer.parseInt(Nre.platform().getDriverProperty("sysmon.ramTempHi").trim());
    }
    catch (NullPointerException e) { }
    catch (NumberFormatException e)
    {
      System.out.println("ERROR: driver.properties entry sysmon.ramTempHi");
    }
    debug("sysmon.ramTempHi=" + ramTmpHi);
    debug("sysmonNxt loaded...");
  }

  /**
   * open the sysmon driver
   */
  protected void open()
  {
    // The native open reports success with 0. Any other result leaves open false, so run retries
    // on the next poll.
    open = (open0() == 0);
  }

  /**
   * close the sysmon driver
   */
  protected void close()
  {
    close0();
    // The driver is marked closed whatever close0 returns, so the next poll calls open again.
    open = false;
  }

  /**
   * read the temperatures
   *
   * @param values the array of integers for temp
   * @return 0 if success
   */
  protected int readTemperatures(int[] values)
  {
    return readTemperatures0(values);
  }

  /**
   * start poll thread
   */
  public void startPolling()
  {
    // isEnabled is set only by doLoad, so calling this first, or with polling disabled, starts
    // nothing.
    if (!isEnabled)
    {
      debug("cannot start polling sysmon thread because not enabled yet!");
      return;
    }
    // The inherited started flag keeps repeated calls from starting a second thread on run.
    if (!started) new Thread(this, "SysmonNxt").start();
    debug("sysmonNxt started");
    started = true;
  }

//////////////////////////////////////////////////////////////////////////
//  Native Implementation
//////////////////////////////////////////////////////////////////////////

  private final native int open0();

  private final native int close0();

  private final native int readTemperatures0(int[] values);

//////////////////////////////////////////////////////////////////////////
//  Accessors
//////////////////////////////////////////////////////////////////////////

  /**
   * get the cpu high temperature limit
   */
  public int getCpuTempHiLmt()
  {
    return cpuTmpHi;
  }

  /**
   * get the board high temperature limit
   */
  public int getBoardTempHiLmt()
  {
    return boardTmpHi;
  }

  /**
   * get the ram high temperature limit
   */
  public int getRamTempHiLmt()
  {
    return ramTmpHi;
  }

  /**
   * get the temperature(s)
   *
   * @param index 0:cpu,1:board,2:ram
   * @return the temperature or -1 if error
   */
  public int getTemperatures(int index)
  {
    // Any index other than 0, 1 or 2 gives -1. The stored values are also -1 after a failed read,
    // and 0 before the first read.
    switch (index)
    {
      case 0: return cpuTemp;
      case 1: return boardTemp;
      case 2: return ramTemp;

    }
    return -1;
  }

//////////////////////////////////////////////////////////////////////////
//  Polling
//////////////////////////////////////////////////////////////////////////

  protected void fireCallback(int type, String msg)
  {
    Vector list = null;
    synchronized (this)
    {
      // The loop walks a copy taken under this object's lock, so later changes to listeners do not
      // affect it. An exception from one listener is printed, and the rest are still called.
      list = (Vector) listeners.clone();
    }

    for (int i = 0; i < list.size(); i++)
      try
      {
        SysMonListener l = (SysMonListener) list.elementAt(i);
        switch (type)
        {
          case CPU_TEMP_OK:     l.cpuTempOk(msg); break;
          case CPU_TOO_HOT:     l.cpuTooHot(msg); break;
          case BOARD_TEMP_OK:   l.cpuTempOk(msg); break;
          case BOARD_TOO_HOT:   l.cpuTooHot(msg); break;
          case RAM_TEMP_OK:     l.cpuTempOk(msg); break;
          case RAM_TOO_HOT:     l.cpuTooHot(msg); break;

        }
      }
      catch (Exception ex) { ex.printStackTrace(); }
  }

  public void run()
  {
    // all ranges start out assumed ok, so only a change fires a callback
    int cpuOK = CPU_TEMP_OK;
    int boardOK = BOARD_TEMP_OK;
    int ramOK = RAM_TEMP_OK;
    for (;;)
    {
      // Each pass retries the open, so the loop outlives an unavailable native driver and resumes
      // once open0 succeeds.
      if (!open) open();
      if (!open) debug("diagbase driver not available");

      if (open)
      {
        try
        {
          // A nonzero result or any exception marks the driver closed and sets all three readings
          // to -1. The ok/too-hot states are left alone, so nothing fires while readings are
          // missing, and the next good reading is compared with the last known state.
          if (readTemperatures(temperatures) != 0)
          {
            close();
            open = false;
            cpuTemp = -1;
            boardTemp = -1;
            ramTemp = -1;
          }
        }
        catch (Exception ex)
        {
          open = false;
          cpuTemp = -1;
          boardTemp = -1;
          ramTemp = -1;
        }
      }

      if (open)
      {
        // Only slots 0, 6 and 3 of the nine values are used, for CPU, board and RAM.
        cpuTemp = temperatures[0];
        boardTemp = temperatures[6];
        ramTemp = temperatures[3];
        debug("cpuTemp --> " + cpuTemp );
        debug("mainBoardTemp --> " + boardTemp );
        debug("ramTemp --> " + ramTemp );

        // check CPU temperature
        int checkCpuOK = (cpuTemp  >= cpuTmpHi) ? CPU_TOO_HOT: CPU_TEMP_OK;
        // The limit itself counts as too hot. With cpuTmpHi at 75, a reading of 75 fires
        // CPU_TOO_HOT once, later readings of 80 fire nothing, and a later 74 fires CPU_TEMP_OK.
        if (checkCpuOK != cpuOK)
        {
          if (checkCpuOK == CPU_TEMP_OK)
          {
            debug("mainBoardTempRange  --> PASSED");
            fireCallback(CPU_TEMP_OK, "CPU temp below " + cpuTmpHi);
          }
          else
          {
            debug("cpuTempRange --> FAILED");
            fireCallback(CPU_TOO_HOT, "CPU temp at or above " + cpuTmpHi);
          }
          cpuOK = checkCpuOK;
        }

        // check Board temperature
        int checkBoardOK = (boardTemp >= boardTmpHi) ? BOARD_TOO_HOT: BOARD_TEMP_OK;
        // Board and RAM follow the same change-only rule, each with its own limit and remembered
        // state.
        if (checkBoardOK != boardOK)
        {
          if (checkBoardOK == BOARD_TEMP_OK)
          {
            debug("boardTempRange  --> PASSED");
            fireCallback(BOARD_TEMP_OK, "board temp below " + boardTmpHi);
          }
          else
          {
            debug("boardTempRange --> FAILED");
            fireCallback(BOARD_TOO_HOT, "board temp at or above " + boardTmpHi);
          }
          boardOK = checkBoardOK;
        }

        // check Ram temperature
        int checkRamOK = (ramTemp >= ramTmpHi) ? RAM_TOO_HOT: RAM_TEMP_OK;
        if (checkRamOK != ramOK)
        {
          if (checkRamOK == RAM_TEMP_OK)
          {
            debug("ramTempRange  --> PASSED");
            fireCallback(RAM_TEMP_OK, "ram temp below " + ramTmpHi);
          }
          else
          {
            debug("ramTempRange --> FAILED");
            fireCallback(RAM_TOO_HOT, "ram temp at or above " + ramTmpHi);
          }
          ramOK = checkRamOK;
        }

      }

      // The rate is in seconds, so the default 15 gives a 15000 ms pause. An interrupted sleep is
      // logged and polling goes on.
      try { Thread.sleep(pollRate * 1000); }
      catch (Exception e) { debug(e.getMessage()); }
    }
  }

}
