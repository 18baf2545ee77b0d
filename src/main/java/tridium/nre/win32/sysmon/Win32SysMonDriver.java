/*
 * Monitors board temperature, two fan speeds and four voltages, and notifies registered listeners
 * when a reading crosses its limit. doLoad sets default limits, reads overrides from driver
 * properties and opens the native driver; it enables monitoring only if the enabled property is
 * "true" and the driver opens. startPolling then starts a thread that runs run, which calls
 * takeMeasure each cycle before reading the values. A callback fires only when a reading changes
 * between ok and out of range. The last readings are kept in fields that the getBuffered methods
 * return.
 */
package tridium.nre.win32.sysmon;

import java.util.Vector;

import tridium.nre.Nre;
import tridium.nre.drivers.SysMonDriver;
import tridium.nre.drivers.SysMonListener;

/**
 * Win32 Implementation of SysMonDriver
 */
public class Win32SysMonDriver extends SysMonDriver
{
    // Fan ids passed to getFanSpd()
    //
    public static final int CPU_FAN_SPD = 0;
    /**
     * Fan id that getSysFanSpd passes to getFanSpd; CPU_FAN_SPD is the other id.
     */
    public static final int SYS_FAN_SPD = 1;
    /**
     * Number of voltage channels; VOLT_VIN_DESC_LOOKUP, DEFAULT_VOLTHI, DEFAULT_VOLTLO, voltage,
     * voltHi and voltLo are all indexed 0 to NUM_VOLTAGES-1 in the same channel order.
     */
    public static final byte NUM_VOLTAGES = 4;

    /**
     * Channel labels indexed by channel id and returned by voltDesc; for example, channel 0 is
     * "12v".
     */
    private static final String [] VOLT_VIN_DESC_LOOKUP =
    {
        "12v",
        "5v",
        "3.3v",
        "CPU(2.2v)"
    };

    /**
     * Alarm codes for fireCallback, which maps each one to a SysMonListener method; any other
     * value matches no case and calls nothing.
     */
    private static final int CPU_TEMP_OK        = 0;
    private static final int CPU_TOO_HOT        = 1;
    private static final int VOLTAGE_OK         = 2;
    private static final int VOLTAGE_CRIT       = 3;
    private static final int FANSPEED_OK        = 4;
    private static final int FANSPEED_LO        = 5;

    /**
     * driverOpenCode result that makes doLoad disable monitoring.
     */
    private static final int LOAD_FAILED = 1;
    private static final int DEFAULT_CPUHI = 100;
    /**
     * Polling interval in minutes; run multiplies it by 60000 to get the sleep in milliseconds.
     */
    private static final int DEFAULT_POLLRATE = 15;
    private static final int DEFAULT_CPUFANSPDLO = 3000;
    private static final int DEFAULT_SYSFANSPDLO = 3000;
    /**
     * Per-channel limits in lookup order: 12 ± 20% (14.40 and 9.60), then ± 10% of 5, 3.3 and 2.2
     * (for example 5 × 1.1 = 5.50 and 5 × 0.9 = 4.50).
     */
    private static final float [] DEFAULT_VOLTHI = { 14.40f, 5.50f, 3.63f, 2.42f };
    private static final float [] DEFAULT_VOLTLO = {  9.60f, 4.50f, 2.97f, 1.98f };

    ////////////////////////////////////////////////////////////////
    // Member Data
    ////////////////////////////////////////////////////////////////

     //  Most recently observed hardware values, updated by the polling
     //  thread and returned by the getBuffered... methods.
     //
     private float [] voltage = { 0, 0, 0, 0 };

     /**
      * Written by the polling thread on each cycle and stay 0 until the first cycle completes.
      */
     private int   cpuTemp;
     private float cpuFanSpd;
     private float sysFanSpd;

     // Limits, read from driver.properties
     //
     private float [] voltHi = { 0, 0, 0, 0 };
     private float [] voltLo = { 0, 0, 0, 0 };
     private int pollRate;
     private int cpuTmpHi = 100;
     private float cpuFanSpdLo = 0.0f;
     private float sysFanSpdLo = 0.0f;

     /**
      * Set true only when sysmon.enabled is "true"; cleared again if the native driver fails to
      * open, and checked by startPolling.
      */
     private boolean isEnabled = false;

    ////////////////////////////////////////////////////////////////
    // Life Cycle
    ////////////////////////////////////////////////////////////////

    /**
     * doLoad
     */
    public void doLoad()
    {
        super.doLoad();
        loadLibrary("sysmon");

        // Defaults are assigned before any early return, so the limit getters return usable values
        // even when monitoring stays disabled.
        debug = false;
        pollRate = DEFAULT_POLLRATE;
        cpuTmpHi = DEFAULT_CPUHI;
        cpuFanSpdLo = DEFAULT_CPUFANSPDLO;
        sysFanSpdLo = DEFAULT_SYSFANSPDLO;

        for( int i = 0; i < NUM_VOLTAGES; ++i )
        {
            voltHi[i] = DEFAULT_VOLTHI[i];
            voltLo[i] = DEFAULT_VOLTLO[i];
        }

        // A missing or "false" sysmon.enabled leaves monitoring off; any other value besides
        // "true" prints an error and also leaves it off, and in every case the limits keep their
        // defaults.
        String value = Nre.platform().getDriverProperty("sysmon.enabled");
        if( value == null )
            return;

        if( value.trim().equalsIgnoreCase( "false" ) )
            return;
        else if( value.trim().equalsIgnoreCase( "true" ) )
            isEnabled = true;
        else
        {
            System.out.println("ERROR: driver.properties entry sysmon.enabled");
            return;
        }

        // A missing property makes trim throw NullPointerException, which is caught and keeps the
        // current value. Each later property follows the same pattern, and an unparsable value
        // prints an error and also keeps the default.
        try
        {
            value = Nre.platform().getDriverProperty("sysmon.debug");
            value = value.trim();
            if( value.equalsIgnoreCase( "true" ) )
                debug = true;
            else if( value.trim().equalsIgnoreCase( "false" ) )
                debug = false;
            else
            {
                System.out.println("ERROR: driver.properties entry sysmon.debug");
            }
        }
        catch( NullPointerException npe )
        {
        }
        debug("sysmon.debug=" + debug);

        // Special case for Windoze
        if( driverOpenCode() == LOAD_FAILED )
        {
            System.out.println("ERROR: sysmon Load Failed -- Unable to load WinNT "
                + "kernel driver required to access JaceNP hardware.");
            isEnabled = false;
            return;
        }

        try
        {
            value = Nre.platform().getDriverProperty("sysmon.pollRate");
            // parseInt throws before pollRate is assigned, so a bad value keeps 15; a parsed value
            // of 0 or below is also replaced with 15.
            pollRate = Integer.parseInt( value.trim() );
            if( pollRate <= 0 )
                pollRate = DEFAULT_POLLRATE;
        }
        catch( NullPointerException npe )
        {
        }
        catch( NumberFormatException nfe )
        {
            System.out.println("ERROR: driver.properties entry sysmon.pollRate");
        }

        debug("sysmon.pollRate=" + pollRate + (pollRate == 1 ? " minute" : " minutes"));

        // get the temperature limit
        try
        {
            value = Nre.platform().getDriverProperty( "sysmon.tempHi" );
            value = value.trim();
            // Only an integer parses; a value such as "85.5" throws NumberFormatException and
            // leaves the limit at 100.
            cpuTmpHi = Integer.parseInt( value );
        }
        catch( NullPointerException npe )
        {
        }
        catch( NumberFormatException nfe )
        {
            System.out.println("ERROR: driver.properties entry sysmon.tempHi");
        }
        debug("sysmon.cpuTmpHi=" + cpuTmpHi);


        // get the fan speed limits
        try
        {
            value = Nre.platform().getDriverProperty( "sysmon.cpuFanSpdLo" );
            value = value.trim();
            cpuFanSpdLo = Float.valueOf(value).floatValue();
        }
        catch( NullPointerException npe )
        {
        }
        catch( NumberFormatException nfe )
        {
            System.out.println("ERROR: driver.properties entry sysmon.cpuFanSpdLo");
        }
        debug("sysmon.cpuFanSpdLo=" + cpuFanSpdLo);

        try
        {
            value = Nre.platform().getDriverProperty( "sysmon.sysFanSpdLo" );
            value = value.trim();
            sysFanSpdLo = Float.valueOf(value).floatValue();
        }
        catch( NullPointerException npe )
        {
        }
        catch( NumberFormatException nfe )
        {
            System.out.println("ERROR: driver.properties entry sysmon.sysFanSpdLo");
        }
        debug("sysmon.sysFanSpdLo=" + sysFanSpdLo);


        // get the high and low voltage limits
        for (int loop = 0; loop < NUM_VOLTAGES; loop++)
        {
            try
            {
                value = Nre.platform().getDriverProperty( "sysmon.voltHi" + loop );
                value = value.trim();
                voltHi[loop] = Float.valueOf(value).floatValue();
            }
            catch( NullPointerException npe )
            {
            }
            catch( NumberFormatException nfe )
            {
                System.out.println("ERROR: driver.properties entry sysmon.voltHi" + loop);
            }
            debug("sysmon.voltHi" + loop + "=" + voltHi[loop]);

            try
            {
                value = Nre.platform().getDriverProperty( "sysmon.voltLo" + loop );
                value = value.trim();
                voltLo[loop] = Float.valueOf(value.trim()).floatValue();
            }
            catch( NullPointerException npe )
            {
            }
            catch( NumberFormatException nfe )
            {
                System.out.println("ERROR: driver.properties entry sysmon.voltLo" + loop);
            }
            debug("sysmon.voltLo" + loop + "=" + voltLo[loop]);
        }

        debug("sysmon loaded...");

    } // end doLoad()


    /**
     * startPolling
     */

    public void startPolling()
    {
        // Without a successful doLoad, isEnabled is false and no thread is started.
        if( !isEnabled )
            return;

        // started is set after the thread starts, so a later call does not create a second polling
        // thread.
        if( !started )
        {
            // Passing this as the Runnable makes run execute on the new thread.
            Thread t = new Thread( this, "SysMonDriver" );
            t.start();
        }
        debug( "sysmon started" );
        started = true;

    } // end startPolling()


    ////////////////////////////////////////////////////////////////
    // Access
    ////////////////////////////////////////////////////////////////

    public native int driverOpenCode();

    public native int getCpuTemp();

    /**
     * Returns the configured limit, not a measured temperature.
     */
    public int getCpuTempHiLmt()
    {
        return cpuTmpHi;
    }

    public native float getFanSpd( int fanId );

    public float getCpuFanSpd()
    {
        return getFanSpd( CPU_FAN_SPD );
    }

    public float getSysFanSpd()
    {
        return getFanSpd( SYS_FAN_SPD );
    }

    public float getCpuFanSpdLoLmt()
    {
        return cpuFanSpdLo;
    }

    public float getSysFanSpdLoLmt()
    {
        return sysFanSpdLo;
    }

    public native float getVoltage( int voltId );

    /**
     * Indexes 0 to 3 return the limit and anything above 3 returns 0; a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public float getVoltHiLmt( int i )
    {
        if( i > 3 )
        {
            return 0;
        }
        return voltHi[i];
    }

    public float getVoltLoLmt( int i )
    {
        if( i > 3 )
        {
            return 0;
        }
        return voltLo[i];
    }

    /**
     * run calls this at the start of each cycle before reading temperature, fan speeds and
     * voltages, and main does the same.
     */
    public native void takeMeasure();



    ////////////////////////////////////////////////////////////////
    // Other stuff
    ////////////////////////////////////////////////////////////////

    protected boolean getVoltStat( boolean [] inRange, String [] which )
    {
        // Both arrays need at least NUM_VOLTAGES entries; each entry is overwritten, and the
        // result is true only if every channel is in range.
        boolean allOk = true;

        for( int idx = 0; idx < NUM_VOLTAGES; ++idx )
        {
            // Storing the reading here is what getBufferedVoltage later returns.
            voltage[idx] = getVoltage( idx );

            float lim1 = voltHi[idx];
            float lim2 = voltLo[idx];

            // Limits configured the wrong way round are swapped, so voltHi 9.6 and voltLo 14.4
            // still give the range [9.6,14.4].
            if (lim1 < lim2)
            {
                float tmp = lim1;
                lim1 = lim2;
                lim2 = tmp;
            }

            // Bounds are inclusive: a reading exactly equal to a limit counts as in range.
            if( voltage[idx] > lim1 ||
                voltage[idx] < lim2  )
            {
                inRange[idx] = false;
                which[idx] = "Signal " + voltDesc(idx) + '=' +
                    voltage[idx] + " is out of range [" + lim2 + ',' + lim1 + ']';
                allOk = false;
            }
            else
            {
                inRange[idx] = true;
                which[idx] = "Voltage " + voltDesc(idx) + '=' +
                    voltage[idx] + " is in range [" + lim2 + ',' + lim1 + ']';
            }
        }
        return allOk;
    } // end getVoltStat()


    /**
     * Standalone check that loads the library, runs doLoad, takes a single measurement and prints
     * the raw readings without starting the polling thread.
     */
    public static void main( String [] args )
    {
        System.loadLibrary("sysmon");

        Win32SysMonDriver drv = new Win32SysMonDriver();
        drv.doLoad();
        drv.takeMeasure();

        for (int i = 0; i <  Win32SysMonDriver.NUM_VOLTAGES; i++)
            System.out.println("Voltage " + i + " = " + drv.getVoltage(i));

        int mainBoardTemp = drv.getCpuTemp();
        float cpuFanSpeed = drv.getCpuFanSpd();
        float sysFanSpeed = drv.getSysFanSpd();

        System.out.println("CPU Fan speed = " + cpuFanSpeed);
        System.out.println("Sys Fan speed = " + sysFanSpeed);
        System.out.println("Main Board Temperature = " + mainBoardTemp);

    } // main()


    protected void fireCallback( int alarmType, String s )
    {
        Vector listenersCopy = null;

        // The listener list is copied while holding this object's lock, and callbacks then run on
        // the copy without the lock.
        synchronized( this )
        {
            listenersCopy = (Vector)listeners.clone();
        }

        for ( int i = 0; i < listenersCopy.size(); i++)
        {
            try
            {
                SysMonListener listener = (SysMonListener)listenersCopy.elementAt(i);
                switch( alarmType )
                {
                case CPU_TEMP_OK:
                    listener.cpuTempOk( s );
                    break;

                case CPU_TOO_HOT:
                    listener.cpuTooHot( s );
                    break;

                case VOLTAGE_OK:
                    listener.voltOk(s);
                    break;

                case VOLTAGE_CRIT:
                    listener.voltCrit(s);
                    break;

                case FANSPEED_OK:
                    listener.fanSpdOk(s);
                    break;

                case FANSPEED_LO:
                    listener.fanSpdLo(s);
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    } // end fireCallback()


    public void run()
    {
        boolean cpuTmpOk;
        // Previous states start as ok, so the first cycle fires callbacks only for readings that
        // are already out of limits.
        boolean prevCpuTmpOk = true;

        boolean cpuFanSpdOk;
        boolean prevCpuFanSpdOk = true;

        boolean sysFanSpdOk;
        boolean prevSysFanSpdOk = true;

        boolean [] voltOk =
        {
            false,
            false,
            false,
            false
        };

        boolean [] prevVoltOk =
        {
            true,
            true,
            true,
            true
        };

        String [] voltStat =
        {
            "ok",
            "ok",
            "ok",
            "ok"
        };

        // Wait before the first measurement.
        try
        {
            // The first measurement is taken 10 seconds after the thread starts, and only then
            // does the pollRate interval apply.
            Thread.sleep( 10000 );
        }
        catch( Exception exc )
        {
        }

        while( true )
        {
            // Any exception in a cycle is swallowed, which skips the rest of that cycle, including
            // the sleep, and the loop keeps going.
            try
            {
                debug( "awake...." );

                takeMeasure();

                cpuTemp = getCpuTemp();
                debug( "mainBoardTemp --> " + cpuTemp );
                // A temperature equal to the limit fails: with cpuTmpHi 100, a reading of 100
                // fires CPU_TOO_HOT. A fan speed equal to its low limit passes.
                cpuTmpOk = cpuTemp >= cpuTmpHi ? false : true;

                cpuFanSpd = getCpuFanSpd();
                debug( "cpuFanSpeed --> " + cpuFanSpd );
                cpuFanSpdOk = cpuFanSpd < cpuFanSpdLo ? false : true;

                sysFanSpd = getSysFanSpd();
                debug( "sysFanSpeed --> " + sysFanSpd );
                sysFanSpdOk = sysFanSpd < sysFanSpdLo ? false : true;

                // The callback fires only when the state differs from the previous cycle, so a
                // condition that persists is reported once.
                if( cpuTmpOk != prevCpuTmpOk )
                {
                    if( cpuTmpOk )
                    {
                        debug( "mainBoardTempRange  --> PASSED" );
                        fireCallback( CPU_TEMP_OK,
                          "temp below " + cpuTmpHi );
                    }
                    else
                    {
                        debug( "mainBoardTempRange --> FAILED" );
                        fireCallback( CPU_TOO_HOT,
                          "temp at or above " + cpuTmpHi );
                    }
                    prevCpuTmpOk = cpuTmpOk;
                }

                if( cpuFanSpdOk != prevCpuFanSpdOk )
                {
                    if( cpuFanSpdOk )
                    {
                        debug( "CpuFanSpdRange --> PASSED" );
                        fireCallback( FANSPEED_OK,
                          "CPU fan speed at or above " + cpuFanSpdLo + " rpm" );
                    }
                    else
                    {
                        debug( "CpuFanSpdRange --> FAILED" );
                        fireCallback( FANSPEED_LO,
                          "CPU fan speed below " + cpuFanSpdLo + " rpm" );
                    }
                    prevCpuFanSpdOk = cpuFanSpdOk;
                }

                if( sysFanSpdOk != prevSysFanSpdOk )
                {
                    if( sysFanSpdOk )
                    {
                        debug( "SysFanSpdRange --> PASSED" );
                        fireCallback( FANSPEED_OK,
                          "chassis fan speed at or above " + sysFanSpdLo + " rpm" );
                    }
                    else
                    {
                        debug( "SysFanSpdRange --> FAILED" );
                        fireCallback( FANSPEED_LO,
                          "chassis fan speed below " + sysFanSpdLo + " rpm" );
                    }
                    prevSysFanSpdOk = sysFanSpdOk;
                }

                // Also refreshes the voltage array that getBufferedVoltage reads.
                getVoltStat( voltOk, voltStat );
                for (int i = 0; i < NUM_VOLTAGES; i++)
                {
                    debug("Voltage " + i + " --> " + voltStat[i]);

                    if( voltOk[i] != prevVoltOk[i] )
                    {
                        if( voltOk[i] )
                        {
                            fireCallback( VOLTAGE_OK, "Voltage " + voltDesc(i) + " in range" );
                        }
                        else
                        {
                            fireCallback( VOLTAGE_CRIT, "Voltage " + voltDesc(i) + " out of range" );
                        }
                    }
                    prevVoltOk[i] = voltOk[i];
                }

                debug( "sleeping...." );

                // With the default pollRate of 15, the thread sleeps 15 × 60000 = 900000 ms
                // between cycles.
                Thread.sleep( pollRate * 60000 );  // 60000 ms/minute
            }
            catch( Exception e ) { }
        }
    } // end run()


    /**
     * The buffered getters return the last values recorded by the polling thread without calling
     * the native code.
     */
    public int getBufferedCpuTemp()
    {
        return cpuTemp;
    }

    public float getBufferedVoltage( int voltId )
    {
        // voltId must be between 0 and NUM_VOLTAGES-1, or the array access throws.
        return voltage[voltId];
    }

    public float getBufferedCpuFanSpd()
    {
        return cpuFanSpd;
    }

    public float getBufferedSysFanSpd()
    {
        return sysFanSpd;
    }

    protected String voltDesc( int loop )
    {
        // loop must be between 0 and 3; both getVoltStat and run pass channel indexes from their
        // loops.
        return VOLT_VIN_DESC_LOOKUP[loop];
    }

} // end class Win32SysMonDriver
