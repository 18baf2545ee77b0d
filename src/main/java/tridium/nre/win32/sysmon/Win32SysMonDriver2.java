/*
 * Monitors board temperature, fan speeds and eight voltage channels through the native library
 * sysmon2 and reports changes to registered SysMonListeners. doLoad loads default limits, then
 * overrides them from driver properties, and sets isEnabled only when sysmon.enabled is "true" and
 * driverOpenCode succeeds. startPolling checks that flag and starts one thread that runs run().
 * After a 30 second delay, run reads the native sensors every pollRate minutes, compares them with
 * the limits, and calls fireCallback only when a state changes. The limit fields are written by
 * doLoad and read by the polling thread, so doLoad must run before startPolling.
 */
package tridium.nre.win32.sysmon;

import java.util.Vector;

import tridium.nre.Nre;
import tridium.nre.drivers.SysMonDriver;
import tridium.nre.drivers.SysMonListener;

public class Win32SysMonDriver2 extends SysMonDriver
{
  /**
   * Sizes every per-channel array; the channel indices are 0 to 7 for getVoltage, the limit arrays
   * and voltDesc.
   */
  public static final byte NUM_VOLTAGES = 8;

  /**
   * Labels indexed by channel, used only to build message text.
   */
  private static final String[] VOLT_VIN_DESC_LOOKUP = new String[] {
    "Vtt(1.8v)", "CPUcore(1.45v)", "Vcc3(3.3v)", "Vcc(5v)", "+12V", "-12V", "not used", "5vsb"
  };

  /**
   * Event codes passed to fireCallback, whose switch maps each one to a listener method; any other
   * code calls nothing.
   */
  private static final int CPU_TEMP_OK     = 0;
  private static final int CPU_TOO_HOT     = 1;
  private static final int VOLTAGE_OK      = 2;
  private static final int VOLTAGE_CRIT    = 3;
  private static final int FANSPEED_OK     = 4;
  private static final int FANSPEED_LO     = 5;
  
  /**
   * Value of driverOpenCode that makes doLoad disable the driver.
   */
  private final static int LOAD_FAILED          = 1;
  
  private final static int DEFAULT_CPUHI                = 100;
  /**
   * Multiplied by 60000 in run, so the default of 15 gives a sleep of 900000 ms.
   */
  private final static int DEFAULT_POLLRATE             =  15;  // minutes
  private final static int DEFAULT_RTCBAT_POLLRATE      =  24;  // hours
  private final static int DEFAULT_CPUFANSPDLO          =  3000;
  private final static int DEFAULT_SYSFANSPDLO          =  2000;

  private final static int DEFAULT_RTCBATLO             =     2;
  /**
   * Paired with DEFAULT_VOLTLO by channel; for the negative rail at index 5, -9.6 is numerically
   * above -14.4, so hi is still greater than lo.
   */
  private final static float[] DEFAULT_VOLTHI           =  { 1.3f, 1.6f, 3.63f, 5.50f, 14.4f, -9.6f, 1000.0f, 6.00f };
  private final static float[] DEFAULT_VOLTLO           =  { 1.1f, 1.3f, 2.97f, 4.50f,  9.6f, -14.4f, -1000.0f, 4.00f };

  /**
   * Set from the defaults on every doLoad, then overridden channel by channel from properties.
   */
  private float[] voltHi = { 0, 0, 0, 0, 0, 0, 0, 0 };
  private float[] voltLo = { 0, 0, 0, 0, 0, 0, 0, 0 };

  private float rtcBatLo = DEFAULT_RTCBATLO;
  private float rtcBatVoltage = 0f;
  
  private       int pollRate = DEFAULT_POLLRATE;
  private       int rtcBatPollRate = DEFAULT_RTCBAT_POLLRATE;
  private       int cpuTmpHi = DEFAULT_CPUHI;
  private     float cpuFanSpdLo = DEFAULT_CPUFANSPDLO;
  private     float sysFanSpdLo = DEFAULT_SYSFANSPDLO;
  /**
   * Gate checked by startPolling; set only after sysmon.enabled reads "true", and cleared again if
   * the kernel driver fails to open.
   */
  private boolean isEnabled = false;
  
  public void doLoad()
  {
    super.doLoad();

    loadLibrary("sysmon2");
    
    // Debug output starts off, and sysmon.debug is read only when the driver is enabled.
    debug = false;
    
    pollRate = DEFAULT_POLLRATE;

    cpuTmpHi = DEFAULT_CPUHI;
    cpuFanSpdLo = DEFAULT_CPUFANSPDLO;
    sysFanSpdLo = DEFAULT_SYSFANSPDLO;
    
    for (int i = 0; i < NUM_VOLTAGES; i++)
    {
      voltHi[i] = DEFAULT_VOLTHI[i];
      voltLo[i] = DEFAULT_VOLTLO[i];
    }

    rtcBatLo = DEFAULT_RTCBATLO;
    
    rtcBatPollRate = DEFAULT_RTCBAT_POLLRATE;

    String enable = Nre.platform().getDriverProperty("sysmon.enabled");

    // A missing or "false" enable property returns quietly with only defaults loaded; any other
    // value except "true" also returns, after logging an error.
    if (enable == null) return;
    else if (enable.trim().equalsIgnoreCase("false")) return;
    else if (!enable.trim().equalsIgnoreCase("true"))
    {
      System.out.println("ERROR: driver.properties entry sysmon.enabled");
      return;
    }
    isEnabled = true;

    try
    {
      // When a property is absent, getDriverProperty's null makes trim throw NullPointerException,
      // which is caught so the default stays; every property read below uses this pattern.
      String str = Nre.platform().getDriverProperty("sysmon.debug").trim();
      if (str.equalsIgnoreCase("true"))
      {
        debug = true;
      }
      else if (str.trim().equalsIgnoreCase("false"))
      {
        debug = false;
      }
      else
      {
        System.out.println("ERROR: driver.properties entry sysmon.debug");
      }
    }
    catch (NullPointerException e) {}

    debug("sysmon.debug=" + debug);
    
    // The kernel driver is opened before any thresholds are read, and a failure leaves isEnabled
    // false so startPolling refuses to start.
    if (driverOpenCode() == LOAD_FAILED)
    {
      System.out.println("ERROR: sysmon2 Load Failed -- Unable to load WinNT kernel driver required to access JaceNP hardware.");
      isEnabled = false;
      return;
    }

    try
    {
      pollRate = Integer.parseInt(Nre.platform().getDriverProperty("sysmon.pollRate").trim());
      // A zero or negative rate falls back to 15 minutes, because run sleeps pollRate * 60000 ms
      // and Thread.sleep rejects a negative time.
      if (pollRate <= 0)
      {
        pollRate = DEFAULT_POLLRATE;
      }
    }
    catch (NullPointerException e) {}
    catch (NumberFormatException e)
    {
      // On a malformed number the field keeps the default assigned earlier in doLoad.
      System.out.println("ERROR: driver.properties entry sysmon.pollRate");
    }
    
    debug("sysmon.pollRate=" + pollRate + (pollRate==1?" minute":" minutes"));

    try
    {
      // No range check here; run compares the temperature against this value with >=.
      cpuTmpHi = Integer.parseInt(Nre.platform().getDriverProperty("sysmon.tempHi").trim());
    }
    catch (NullPointerException e) {}
    catch (NumberFormatException e)
    {
      System.out.println("ERROR: driver.properties entry sysmon.tempHi");
    }
    
    debug("sysmon.tempHi=" + cpuTmpHi);

    try
    {
      cpuFanSpdLo = Float.valueOf(Nre.platform().getDriverProperty("sysmon.cpuFanSpdLo").trim()).floatValue();
    }
    catch (NullPointerException e) {}
    catch (NumberFormatException e)
    {
      System.out.println("ERROR: driver.properties entry sysmon.cpuFanSpdLo");
    }
    
    debug("sysmon.cpuFanSpdLo=" + cpuFanSpdLo);

    try
    {
      sysFanSpdLo = Float.valueOf(Nre.platform().getDriverProperty("sysmon.sysFanSpdLo").trim()).floatValue();
    }
    catch (NullPointerException e) {}
    catch (NumberFormatException e)
    {
      System.out.println("ERROR: driver.properties entry sysmon.sysFanSpdLo");
    }
    
    debug("sysmon.sysFanSpdLo=" + sysFanSpdLo);

    // Each channel and each bound is read separately, so a missing or bad sysmon.voltHi3 leaves
    // only voltHi[3] at its default.
    for (int i = 0; i < NUM_VOLTAGES; i++)
    {
      try 
      {
        String str = Nre.platform().getDriverProperty("sysmon.voltHi" + i).trim();
        voltHi[i] = Float.valueOf(str).floatValue();
      }
      catch (NullPointerException e) {}
      catch (NumberFormatException e)
      {
        System.out.println("ERROR: driver.properties entry sysmon.voltHi" + i);
      }
      
      debug("sysmon.voltHi" + i + "=" + voltHi[i]);

      try
      {
        String str = Nre.platform().getDriverProperty("sysmon.voltLo" + i).trim();
        voltLo[i] = Float.valueOf(str.trim()).floatValue();
      }
      catch (NullPointerException e) {}
      catch (NumberFormatException e)
      {
        System.out.println("ERROR: driver.properties entry sysmon.voltLo" + i);
      }
      
      debug("sysmon.voltLo" + i + "=" + voltLo[i]);
    }

    try
    {
      rtcBatLo = Float.valueOf(Nre.platform().getDriverProperty("sysmon.rtcBatLo").trim()).floatValue();
    }
    catch (NullPointerException e) {}
    catch (NumberFormatException e)
    {
      System.out.println("ERROR: driver.properties entry sysmon.rtcBatLo");
    }
    
    debug("sysmon.rtcBatLo=" + rtcBatLo);

    try
    {
      rtcBatPollRate = Integer.parseInt(Nre.platform().getDriverProperty("sysmon.rtcBatPollRate").trim());
      if (rtcBatPollRate <= 0)
      {
        rtcBatPollRate = DEFAULT_RTCBAT_POLLRATE;
      }
    }
    catch (NullPointerException e) {}
    catch (NumberFormatException e)
    {
      System.out.println("ERROR: driver.properties entry sysmon.rtcBatPollRate");
    }
    
    debug("sysmon.rtcBatPollRate=" + rtcBatPollRate + (rtcBatPollRate==1?" hour":" hours"));
    
    debug("sysmon2 loaded...");
  }
  
  public void startPolling()
  {
    if (!isEnabled)
    {
      debug("cannot start polling thread because not enabled yet!");
      return;
    }
    
    // The inherited started flag keeps a second call from starting a second thread; later calls
    // only log.
    if (!started)
    {
      (new Thread(this, "Sysmon2")).start();
    }
    
    debug("sysmon2 started");
    started = true;
  }
  
  public native int driverOpenCode();
  
  public native int getCpuTemp();
  public int getCpuTempHiLmt()
  {
    return cpuTmpHi;
  }

  // fan=0 for CPU fan, fan=1 for System fan
  public native float getFanSpd(int fan);
  /**
   * Reads fan 0; getSysFanSpd reads fan 1.
   */
  public float getCpuFanSpd()
  {
    return getFanSpd(0);
  }
  public float getSysFanSpd()
  {
    return getFanSpd(1);
  }
  public float getCpuFanSpdLoLmt()
  {
    return cpuFanSpdLo;
  }
  public float getSysFanSpdLoLmt()
  {
    return sysFanSpdLo;
  }
  
  public native float getVoltage(int index);

  /**
   * Indices above 7 return 0 instead of reading past the array.
   */
  public float getVoltHiLmt(int idx)
  {
    if (idx > (NUM_VOLTAGES-1)) 
    {
      return 0;
    }
    return voltHi[idx];
  }

  public float getVoltLoLmt(int idx)
  {
    if (idx > (NUM_VOLTAGES-1)) 
    {
      return 0;
    }
    return voltLo[idx];
  }

  /**
   * Returns the cached rtcBatVoltage field, not a fresh reading from the native getRtcBatVoltage.
   */
  public float getRtcVoltage()
  {
    return rtcBatVoltage;
  }
  
  public float getRtcVoltageLoLmt()
  {
    return rtcBatLo;
  }
  
  public native float getRtcBatVoltage();
  
  public native void takeMeasure();
  
  /**
   * Both arrays must hold at least eight entries, and each one is overwritten. Reversed limits are
   * swapped before comparing, so hi 1.1 with lo 1.3 still tests [1.1,1.3]. The bounds are
   * inclusive, so a reading equal to vHi counts as in range. The method returns true only when all
   * eight channels pass.
   */
  protected boolean getVoltStat(boolean[] voltInRange, String[] voltStatus)
  {
    boolean allInRange = true;
    
    for (int voltIndex = 0; voltIndex < NUM_VOLTAGES; voltIndex++)
    {
      float voltage = getVoltage(voltIndex);
      float vHi = voltHi[voltIndex];
      float vLo = voltLo[voltIndex];
      if (vHi < vLo)
      {
        float tmp = vHi; vHi = vLo; vLo = tmp;
      }

      if ((voltage > vHi) || (voltage < vLo))
      {
        voltInRange[voltIndex] = false;
        voltStatus[voltIndex] = "Signal " + voltDesc(voltIndex) + "=" + voltage +
                                " is out of range [" + vLo + "," + vHi + "]";
        allInRange = false;
      }
      else
      {
        voltInRange[voltIndex] = true;
        voltStatus[voltIndex] = "Voltage " + voltDesc(voltIndex) + "=" + voltage +
                                " is in range [" + vLo + "," + vHi + "]";
      }
    }
    return allInRange;
  }
  
  /**
   * Standalone check: runs doLoad, then takeMeasure, then prints each raw reading once, without
   * starting the polling thread.
   */
  public static void main(String args[])
  {
    Win32SysMonDriver2 driver = new Win32SysMonDriver2();
    System.out.println("instantiating new Win32SysMonDriver2");
    driver.doLoad();
    driver.takeMeasure();
    
    for (int i = 0; i < NUM_VOLTAGES; i++)
    {
      System.out.println("Voltage " + i + " = " + driver.getVoltage(i));
    }
    
    int mainBoardTemp = driver.getCpuTemp();
    float cpuFanSpd = driver.getCpuFanSpd();
    float sysFanSpd = driver.getSysFanSpd();
    float rtcBatVoltage = driver.getRtcBatVoltage();
    
    System.out.println("CPU Fan speed = " + cpuFanSpd);
    
    System.out.println("Sys Fan speed = " + sysFanSpd);
    
    System.out.println("Main Board Temperature = " + mainBoardTemp);
    
    System.out.println("Battery Voltage = " + rtcBatVoltage);

  }

  /**
   * The listener list is cloned under the object's lock, so listeners added or removed during
   * callbacks don't change this pass. An exception from one listener is printed and the remaining
   * listeners are still called.
   */
  protected void fireCallback(int type, String msg)
  {
    Vector v = null;
    synchronized(this)
    {
      v = (Vector)listeners.clone();
    }
    
    for(int i = 0; i < v.size(); i++)
    {
      try
      {
        SysMonListener l = (SysMonListener)v.elementAt(i);
        switch(type)
        {
        case CPU_TEMP_OK:   l.cpuTempOk(msg); break;
        case CPU_TOO_HOT:   l.cpuTooHot(msg); break;
        case VOLTAGE_OK:    l.voltOk(msg);    break;
        case VOLTAGE_CRIT:  l.voltCrit(msg);  break;
        case FANSPEED_OK:   l.fanSpdOk(msg);  break;
        case FANSPEED_LO:   l.fanSpdLo(msg);  break;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Edge-triggered loop: each check keeps its previous state and fires only when the new state
   * differs.
   */
  public void run()
  {
    int rtcBatChecks;

    Nre.platform().ticks();

    // previous voltage states start out as in range
    boolean[] voltInRange     = {false, false, false, false, false, false, false, false};
    // Previous voltage states start true while current ones start false, so the first pass fires
    // VOLTAGE_CRIT for out-of-range channels and nothing for channels in range; temperature and
    // fans also start as OK, so only failures are reported at first.
    boolean[] prevVoltInRange = {true, true, true, true, true, true, true, true};

    String[] voltStatus     = new String[NUM_VOLTAGES];

    for (int voltIdx = 0; voltIdx < voltStatus.length; voltIdx++)
    {
      voltStatus[voltIdx] = "ok";
    }

    int cpuTempOk = CPU_TEMP_OK;
    int prevCpuTempOk = CPU_TEMP_OK;

    int cpuFanOk = FANSPEED_OK;
    int prevCpuFanOk = FANSPEED_OK;

    int sysFanOk = FANSPEED_OK;
    int prevSysFanOk = FANSPEED_OK;

    rtcBatChecks   = 0;

    // Waits 30 seconds before the first reading.
    try {Thread.sleep(30000);} catch (Exception e) {}
    while(true)
    {
      try
      {
        // wake up
        debug("awake....rtcBatChecks=" + rtcBatChecks);

        int mainBoardTemp = getCpuTemp();
        debug("mainBoardTemp --> " + mainBoardTemp);

        // The comparison is >=, so with the default limit a reading of exactly 100 is already
        // CPU_TOO_HOT.
        if (mainBoardTemp >= cpuTmpHi)
          cpuTempOk = CPU_TOO_HOT;
        else
          cpuTempOk = CPU_TEMP_OK;

        float cpuFanSpeed = getCpuFanSpd();
        debug("cpuFanSpeed --> " + cpuFanSpeed);

        // The comparison is strict, so exactly 3000 rpm on the CPU fan counts as OK.
        if (cpuFanSpeed < cpuFanSpdLo)
          cpuFanOk = FANSPEED_LO;
        else
          cpuFanOk = FANSPEED_OK;

        float sysFanSpeed = getSysFanSpd();
        debug("sysFanSpeed --> " + sysFanSpeed);

        if (sysFanSpeed < sysFanSpdLo)
          sysFanOk = FANSPEED_LO;
        else
          sysFanOk = FANSPEED_OK;

        if (cpuTempOk != prevCpuTempOk)
        {
          if (cpuTempOk == CPU_TEMP_OK)
          {
            debug("mainBoardTempRange  --> PASSED");
            fireCallback(CPU_TEMP_OK, "temp below " + cpuTmpHi);
          }
          else
          {
            debug("mainBoardTempRange --> FAILED");
            fireCallback(CPU_TOO_HOT, "temp at or above " + cpuTmpHi);
          }
          prevCpuTempOk = cpuTempOk;
        }

        // Both fans share the FANSPEED codes, so a listener can tell them apart only by the
        // message text.
        if (cpuFanOk != prevCpuFanOk)
        {
          if (cpuFanOk == FANSPEED_OK)
          {
            debug("CpuFanSpdRange --> PASSED");
            fireCallback(FANSPEED_OK, "CPU fan speed at or above " + cpuFanSpdLo + " rpm");
          }
          else
          {
            debug("CpuFanSpdRange --> FAILED");
            fireCallback(FANSPEED_LO, "CPU fan speed below " + cpuFanSpdLo + " rpm");
          }
          prevCpuFanOk = cpuFanOk;
        }

        if (sysFanOk != prevSysFanOk)
        {
          if (sysFanOk == FANSPEED_OK)
          {
            debug("SysFanSpdRange --> PASSED");
            fireCallback(FANSPEED_OK, "chassis fan speed at or above " + sysFanSpdLo + " rpm");
          }
          else
          {
            debug("SysFanSpdRange --> FAILED");
            fireCallback(FANSPEED_LO, "chassis fan speed below " + sysFanSpdLo + " rpm");
          }
          prevSysFanOk = sysFanOk;
        }

        // check each voltage against its limits
        getVoltStat(voltInRange, voltStatus);

        // compare last values with the new ones
        for (int voltIdx = 0; voltIdx < NUM_VOLTAGES; voltIdx++)
        {
          debug("Voltage " + voltIdx + " --> " + voltStatus[voltIdx]);
          if (voltInRange[voltIdx] != prevVoltInRange[voltIdx])
          {
            if (voltInRange[voltIdx])
            {
              fireCallback(VOLTAGE_OK, "Voltage " + voltDesc(voltIdx) + " in range");
            }
            else
            {
              fireCallback(VOLTAGE_CRIT, "Voltage " + voltDesc(voltIdx) + " out of range");
            }
          }
          // The previous state is updated for every channel on every pass, whether or not a
          // callback fired.
          prevVoltInRange[voltIdx] = voltInRange[voltIdx];
        }

        // sleep until it's time to run again
        debug("sleeping....");
        // The catch below takes every exception, including InterruptedException, and keeps the
        // loop running; an exception thrown before this line skips the sleep, so the next pass
        // starts at once.
        Thread.sleep(pollRate * 60000);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * An index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
   */
  protected String voltDesc(int idx)
  {
    return VOLT_VIN_DESC_LOOKUP[idx];
  }
}
