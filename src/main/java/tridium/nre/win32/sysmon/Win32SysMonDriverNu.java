/*
 * Monitors CPU temperature, board temperature and four supply voltages on JaceNU hardware through
 * a native library, and notifies registered SysMonListener objects when a reading crosses its
 * limit. doLoad reads limits and the poll period from driver properties and opens the kernel
 * driver, and startPolling launches the polling thread only if that open succeeded. Each pass of
 * run calls measureValues before reading values, compares the readings with the limits, and calls
 * fireCallback only when a state differs from the previous pass. The limit fields are written by
 * doLoad and read by the polling thread.
 */
package tridium.nre.win32.sysmon;

import java.util.Vector;

import tridium.nre.Nre;
import tridium.nre.drivers.SysMonDriver;
import tridium.nre.drivers.SysMonListener;

/**
 * SysMon driver for JaceNU hardware running Win32.
 */
public class Win32SysMonDriverNu
  extends SysMonDriver
{

  /**
   * Count of monitored supply rails; every per-rail array in this class holds exactly this many
   * entries, indexed 0 to 3.
   */
  public static final byte NUM_VOLTAGES = 4;

  /**
   * Display names returned by voltDesc; position i names the rail read by getVoltage(i) and
   * checked against voltHi[i] and voltLo[i].
   */
  private final static String[] VOLT_VIN_DESC_LOOKUP =
    {"VCore", "2.5 Volts", "3.3 Volts", "5 Volts"};


  /**
   * Result codes handed to fireCallback; run keeps the last CPU and board code so it can detect
   * changes.
   */
  private static final int CPU_TEMP_OK = 0;
  private static final int CPU_TOO_HOT = 1;
  private static final int BOARD_TEMP_OK = 2;
  private static final int BOARD_TOO_HOT = 3;
  private static final int VOLTAGE_OK = 4;
  private static final int VOLTAGE_CRIT = 5;

  /**
   * Value of driverOpenCode that makes doLoad give up and disable polling; any other value lets
   * loading continue.
   */
  private static final int LOAD_FAILED = 1;

  /**
   * Temperature limits are applied as reading < limit, so a reading equal to the limit counts as
   * too hot.
   */
  private static final int DEFAULT_CPUHI = 100;
  private static final int DEFAULT_BOARDHI = 100;
  /**
   * Poll period in minutes: run sleeps pollRate * 60000 ms, so the default 15 gives 900000 ms
   * between passes.
   */
  private static final int DEFAULT_POLLRATE = 15;


  /**
   * Upper limit per rail in volts, in the same order as VOLT_VIN_DESC_LOOKUP; for example, index 3
   * (5 Volts) allows up to 5.5 and, below, down to 4.5.
   */
  private static final float[] DEFAULT_VOLTHI =
         {1.1F, 2.75F, 3.6F, 5.5F};

  private static final float[] DEFAULT_VOLTLO =
         {0.9F, 2.25F, 3.0F, 4.5F};

  /**
   * The zeros are replaced with the defaults in doLoad before any property is read.
   */
  private float[] voltHi = {0, 0, 0, 0};
  private float[] voltLo = {0, 0, 0, 0};

  private int pollRate = DEFAULT_POLLRATE;
  private int cpuTmpHi = DEFAULT_CPUHI;
  private int boardTmpHi = DEFAULT_BOARDHI;

  /**
   * Set only when sysmon.enabled is true and the kernel driver opens; startPolling refuses to
   * start the thread otherwise.
   */
  private boolean isEnabled = false;

  public Win32SysMonDriverNu()
  {
  }

  /**
   * load the library & initialize member variables
   */
  public void doLoad()
  {
    super.doLoad();
    loadLibrary("sysmonNu");

    debug = false;

    // Defaults are restored on every load, so a property that is absent or malformed leaves the
    // default in place.
    pollRate = DEFAULT_POLLRATE;
    cpuTmpHi = DEFAULT_CPUHI;
    boardTmpHi = DEFAULT_BOARDHI;

    for (int i = 0; i < NUM_VOLTAGES; i++)
    {
      voltHi[i] = DEFAULT_VOLTHI[i];
      voltLo[i] = DEFAULT_VOLTLO[i];
    }

    // sysmon.enabled must be true or false, ignoring case and surrounding spaces. If it is absent
    // or false, the method returns with polling disabled, and any other text prints an error and
    // also leaves it disabled.
    String s = Nre.platform().getDriverProperty("sysmon.enabled");
    if (s == null)
      return;

    if (s.trim().equalsIgnoreCase("false"))
      return;

    if (!s.trim().equalsIgnoreCase("true"))
    {
      System.out.println("ERROR: driver.properties entry sysmon.enabled");
      return;
    }

    isEnabled = true;

    // A missing sysmon.debug makes trim throw NullPointerException, which is swallowed, so debug
    // stays false.
    try
    {
      s = Nre.platform().getDriverProperty("sysmon.debug").trim();
      if (s.equalsIgnoreCase("true"))
        debug = true;
      else if (s.trim().equalsIgnoreCase("false"))
        debug = false;
      else
        System.out.println("ERROR: driver.properties entry sysmon.debug");
    }
    catch (NullPointerException npe)
    {
    }

    debug("sysmon.debug=" + debug);

    // The hardware driver is opened before the remaining properties are read, so a failed open
    // skips them and keeps the defaults.
    if (driverOpenCode() == LOAD_FAILED)
    {
      System.out.println("ERROR: sysmonNu"
        + " Load Failed -- Unable to load WinNT kernel driver"
        + " required to access JaceNU hardware.");
      isEnabled = false;
      return;
    }

    try
    {
      // A parsed value of 0 or less falls back to 15; a malformed value prints an error and keeps
      // the default, since the assignment never happens.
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

    debug("sysmon.pollRate=" + pollRate +
      ((pollRate ==  1) ? " minute" : " minutes"));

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

    // Per-rail limits come from sysmon.voltHi0..3 and sysmon.voltLo0..3 parsed as floats; for
    // example, sysmon.voltLo2=3.1 raises the 3.3 Volts floor from 3.0.
    for (int i = 0; i < NUM_VOLTAGES; i++)
    {
      try
      {
        s = Nre.platform().getDriverProperty("sysmon.voltHi" + i).trim();
        voltHi[i] = Float.valueOf(s);
      }
      catch (NullPointerException npe)
      {
      }
      catch (NumberFormatException nfe)
      {
        System.out.println("ERROR: driver.properties entry sysmon.voltHi" +
          i);
      }
      debug("sysmon.voltHi" + i + "=" + voltHi[i]);

      try
      {
        s = Nre.platform().getDriverProperty("sysmon.voltLo" + i).trim();
        voltLo[i] = Float.valueOf(s.trim());
      }
      catch (NullPointerException npe)
      {
      }
      catch (NumberFormatException nfe)
      {
        System.out.println("ERROR: driver.properties entry sysmon.voltLo" + i);
      }
      debug("sysmon.voltLo" + i + "=" + voltLo[i]);
    }

    debug("sysmonNu loaded...");
  }

  public void startPolling()
  {
    // Requires a successful doLoad. The inherited started flag means only the first call creates
    // the thread, and later calls just log.
    if (!isEnabled)
    {
      debug("cannot start polling thread because not enabled yet!");
      return;
    }

    if (!started)
    {
      new Thread(this, "SysmonNu").start();
    }

    debug("sysmonNu started");
    started = true;
  }

  public native int driverOpenCode();

  public native void measureValues();

  public native int getTemperatures(int index);

  public native float getVoltage(int index);

  public int getCpuTempHiLmt()
  {
    return cpuTmpHi;
  }

  public int getBoardTempHiLmt()
  {
    return boardTmpHi;
  }

  /**
   * Indexes 0 to 3 return the configured limit; any larger index returns 0.
   */
  public float getVoltHiLmt(int idx)
  {
    if (idx > (NUM_VOLTAGES - 1))
      return 0;
    return voltHi[idx];
  }

  public float getVoltLoLmt(int idx)
  {
    if (idx > (NUM_VOLTAGES - 1))
      return 0;
    return voltLo[idx];
  }

  /**
   * Fills statOk and statDesc, each needing at least four slots, for every rail, and returns true
   * only if all four readings lie within their inclusive bounds.
   */
  protected boolean getVoltStat(boolean statOk[], String statDesc[])
  {
    float voltage;
    boolean voltsOk = true;

    for (int i = 0; i < NUM_VOLTAGES; i++)
    {
      voltage = getVoltage(i);

      float hi = voltHi[i];
      float lo = voltLo[i];
      // Inverted limits are swapped, so voltHi0=0.9 with voltLo0=1.1 still checks the range
      // [0.9,1.1].
      if (hi < lo)
      {
        float temp = hi;
        hi = lo;
        lo = temp;
      }

      if ((voltage > hi) || (voltage < lo))
      {
        statOk[i] = false;
        statDesc[i] = "Voltage " + voltDesc(i) + "=" + voltage +
          " is out of range [" + lo + "," + hi + "]";
        voltsOk = false;
      }
      else
      {
        statOk[i] = true;
        statDesc[i] = "Voltage " +  voltDesc(i) + "=" + voltage +
          " is in range [" + lo + "," + hi + "]";
      }
    }

    return voltsOk;
  }

  /**
   * Standalone check that loads the driver and prints each voltage and both temperatures once,
   * without starting the polling thread.
   */
  public static void main(String arg[])
  {
    Win32SysMonDriverNu driver = new Win32SysMonDriverNu();
    System.out.println("instantiating new Win32SysMonDriverNu");

    driver.doLoad();
    driver.takeMeasure();

    for (int i = 0; i < Win32SysMonDriverNu.NUM_VOLTAGES; i++)
    {
      System.out.println("Voltage " + i + " = " + driver.getVoltage(i));
    }

    int cpuTemperature = driver.getTemperatures(0);

    int boardTemperature = driver.getTemperatures(1);

    System.out.println("cpu Temperature = " + cpuTemperature);

    System.out.println("board Temperature = " + boardTemperature);

  }

  protected void fireCallback(int res, String msg)
  {
    SysMonListener l = null;
    Vector v;
    int i;

    synchronized (this)
    {
      // Iterates over a copy taken under the lock, so listeners added or removed during dispatch
      // do not disturb the loop.
      v = (Vector)listeners.clone();
    }

    for (i = 0; i < v.size(); i++)
    {
      // An exception from one listener is printed and does not stop delivery to the rest.
      try
      {
        l = (SysMonListener)v.elementAt(i);
        // Codes outside the six defined values call no listener method.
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
          case VOLTAGE_OK:
            l.voltOk(msg);
            break;
          case VOLTAGE_CRIT:
            l.voltCrit(msg);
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
    // Starting from the OK codes means the first pass fires only for a reading that is already too
    // hot; for example, a CPU at 100 with the default limit fires once.
    int lastCpuTempRes = CPU_TEMP_OK;
    int currentCpuTempRes = 1;

    int lastBoardTempRes = BOARD_TEMP_OK;
    int currentBoardTempRes = 1;

    // lastVoltsOk starts all true, so on the first pass only rails that are out of range produce a
    // callback; getVoltStat overwrites voltsOk before it is read.
    boolean[] voltsOk =
      {false, false, false, false};
    boolean[] lastVoltsOk =
      {true, true, true, true};
    String[] voltDesc =
      new String[NUM_VOLTAGES];

    for (int i = 0; i < NUM_VOLTAGES; i++)
    {
      voltDesc[i] = "ok";
    }

    boolean cpuTempOk = true;
    boolean mainBoardTempOk;

    boolean allInRange;

    try
    {
      Thread.sleep(30000);
    }
    catch (Exception ignored)
    {
    }

    while (true)
    {
      try
      {
        measureValues();

        int cpuTemp = getTemperatures(0);
        debug("cpuTemp --> " + cpuTemp);
        // The CPU is ok only while strictly below cpuTmpHi: with a limit of 100, a reading of 99
        // passes and 100 fails.
        cpuTempOk = (cpuTemp < cpuTmpHi);

        int boardTemp = getTemperatures(1);
        debug("mainBoardTemp --> " + boardTemp);
        mainBoardTempOk = (boardTemp < boardTmpHi);

        currentCpuTempRes =
          cpuTempOk ? CPU_TEMP_OK : CPU_TOO_HOT;

        // Callbacks fire only on a transition, so a temperature that stays high produces one
        // callback, not one per pass.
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

        allInRange = getVoltStat(voltsOk, voltDesc);

        for (int i = 0; i < NUM_VOLTAGES; i++)
        {
          debug("Voltage " + i + " --> " + voltDesc[i]);

          // Each rail is edge-triggered the same way, and lastVoltsOk is updated on every pass.
          if (voltsOk[i] != lastVoltsOk[i])
          {
            if (voltsOk[i])
              fireCallback(VOLTAGE_OK,
                           "Voltage " + voltDesc(i) + " in range");
            else
              fireCallback(VOLTAGE_CRIT,
                           "Voltage " + voltDesc(i) + " out of range");
          }

          lastVoltsOk[i] = voltsOk[i];
        }
        debug("sleeping....");
        // An exception anywhere in the pass, including an interrupted sleep, is swallowed. When it
        // is thrown before this sleep, the next pass starts without waiting.
        Thread.sleep(pollRate * 60000);
      }
      catch (Exception e)
      {
      }
    }
  }

  protected String voltDesc(int idx)
  {
    return VOLT_VIN_DESC_LOOKUP[idx];
  }

}
