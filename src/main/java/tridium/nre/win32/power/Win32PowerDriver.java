/*
 * Polls a UPS over a serial port, keeps its latest readings and shuts the platform down when power
 * or battery stays bad for too long. run() loops: it sleeps, arms the receive thread, sends a
 * one-byte request and waits up to 2 seconds for the ReceiveDriver thread to pass back a 16-byte
 * frame through receiveMessage, which UpsResponse parses into the reading fields. Changes in
 * power, battery and link state fire callbacks and start or cancel soft timers. timerExpired sets
 * flags that the next poll checks before programming the UPS off-delay and calling platform
 * shutdown. The poll and receive threads share done, the streams, and the response and timeOut
 * pair guarded by this object's monitor.
 */
package tridium.nre.win32.power;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

import tridium.nre.Nre;
import tridium.nre.drivers.PowerDriver;

public class Win32PowerDriver
  extends PowerDriver
{
  /**
   * Returns true unless a valid reading shows AC failure, so with no UPS data power counts as OK.
   * If the link drops while on battery, the next poll sees power as restored and cancels the
   * AC-fail timer.
   */
  public boolean checkPower()
  {
    if (upsDataValid)
      return !acPowerFail;
    else
      return true;
  }

  /**
   * Any one of low battery, UPS fault or UPS off in a valid reading makes the battery bad; without
   * valid data it counts as good.
   */
  public boolean checkBattery()
  {
    if (upsDataValid)
    {
      if (batteryLow) return false;
      if (upsFault) return false;
      if (upsOff) return false;
    }
    return true;
  }

  /**
   * These getters return values from the last frame received; a timeout clears only upsDataValid,
   * so the readings stay at their previous values.
   */
  public boolean isUpsDataValid() { return upsDataValid; }
  public float getUpsLoad() { return load; }
  public float getUpsCharge() { return charge; }
  public float getUpsInputVoltage() { return inputVoltage; }
  public float getUpsOutputVoltage() { return outputVoltage; }
  public float getUpsInputFreq() { return inputFreq; }
  public float getUpsOutputFreq() { return outputFreq; }
  public boolean isUpsAcPowerFail() { return acPowerFail; }
  public boolean isUpsBatteryLow() { return batteryLow; }
  public boolean isUpsOff() { return upsOff; }
  public boolean isUpsFault() { return upsFault; }
  public boolean isUpsTest() { return upsTest; }

  /**
   * The expired flags are set by timerExpired and read by the poll loop; an id of -1 means no
   * timer is pending.
   */
  private boolean acFailShutdownTimerExpired = false;
  private int acFailShutdownTimerId = -1;
  private boolean lowBatShutdownTimerExpired = false;
  private int lowBatShutdownTimerId = -1;

  private boolean upsDataValid = false;
  private float load = 0.0f;
  private float charge = 0.0f;
  private float inputVoltage = 0.0f;
  private float outputVoltage = 0.0f;
  private float invVoltage = 0.0f;    // not used
  private float inputFreq = 0.0f;
  private float outputFreq = 0.0f;
  private boolean acPowerFail = false;
  private boolean batteryLow = false;
  private boolean upsOff = false;
  private boolean upsFault = false;
  private boolean upsTest = false;

  /**
   * Tick counts at the moment of loss, used only for the debug countdown, which treats ticks as
   * milliseconds.
   */
  private long timeOfBatteryLoss;
  private long timeOfPowerLoss;

  /**
   * Clamps the delay to 0..99 (150 becomes 99, -5 becomes 0) and sends a fixed five-byte command
   * with the delay as the third byte. Each byte is dropped without notice if the port is closed.
   */
  public void setUPSshutdownDelay(int delay)
  {
    if (delay > 99) delay = 99;
    if (delay < 0) delay = 0;
    write(0xb9);
    write(0xbc);
    write(delay);
    write(0);
    write(1);
  }

  public void run()
  {
    boolean thisPowerOk;
    boolean lastPowerOk = true;

    boolean thisBatteryOk;
    boolean lastBatteryOk = true;

    boolean thisDataValid;
    boolean lastDataValid = true;

    // Defaults kept when a property is absent or invalid: both shutdowns enabled, 10 minutes on AC
    // failure, 1 minute on low battery, and a UPS off-delay of 1.
    boolean acFailShutdownEnabled = true;
    boolean lowBatShutdownEnabled = true;
    int upsShutdownDelay = 1;
    int acFailShutdownDelay = 10;
    int lowBatShutdownDelay = 1;
    lastBatteryTestTime = -1L;

    // The port must be open and the receive thread running before the first poll. If opening
    // fails, done is left true and the loop retries on each poll.
    helper = new UpsDriverSerialHelper();
    startReceiveThread();

    try   // get acFailShutdown
    {
      // If the lookup yields null, trim throws NullPointerException, which the empty catch
      // swallows so the default stays.
      String s = Nre.platform().getDriverProperty("power.acFailShutdown");
      s = s.trim();
      if (s.equalsIgnoreCase("true"))
        acFailShutdownEnabled = true;
      else if (s.equalsIgnoreCase("false"))
        acFailShutdownEnabled = false;
      else
      {
        // An unrecognised value is only logged, and the default stays in force.
        System.out.println(
            "ERROR: driver.properties entry power.acFailShutdown");
      }
    }
    catch (NullPointerException x) {}

    try   // get lowBatShutdown
    {
      String s = Nre.platform().getDriverProperty("power.lowBatShutdown");
      s = s.trim();
      if (s.equalsIgnoreCase("true"))
        lowBatShutdownEnabled = true;
      else if (s.equalsIgnoreCase("false"))
        lowBatShutdownEnabled = false;
      else
      {
        System.out.println(
            "ERROR: driver.properties entry power.lowBatShutdown");
      }
    }
    catch (NullPointerException x) {}

    try   // get upsShutdownDelay
    {
      String s = Nre.platform().getDriverProperty("power.upsShutdownDelay");
      s = s.trim();
      // A non-numeric value makes parseInt throw, which the generic catch logs, keeping the
      // default. Numbers are clamped: "120" becomes 99 and "-3" becomes 0.
      upsShutdownDelay = Integer.parseInt(s);
      if (upsShutdownDelay > 99) upsShutdownDelay = 99;
      if (upsShutdownDelay < 0) upsShutdownDelay = 0;
    }
    catch (NullPointerException x) {}
    catch (Exception x)
    {
      System.out.println(
          "ERROR: driver.properties entry power.upsShutdownDelay");
    }

    try   // get acFailShutdownDelay
    {
      String s = Nre.platform().getDriverProperty("power.acFailShutdownDelay");
      s = s.trim();
      acFailShutdownDelay = Integer.parseInt(s);
      if (acFailShutdownDelay > 99) acFailShutdownDelay = 99;
      if (acFailShutdownDelay < 0) acFailShutdownDelay = 0;
    }
    catch (NullPointerException x) {}
    catch (Exception x)
    {
      System.out.println(
          "ERROR: driver.properties entry power.acFailShutdownDelay");
    }

    try   // get lowBatShutdownDelay
    {
      String s = Nre.platform().getDriverProperty("power.lowBatShutdownDelay");
      s = s.trim();
      lowBatShutdownDelay = Integer.parseInt(s);
      if (lowBatShutdownDelay > 99) lowBatShutdownDelay = 99;
      if (lowBatShutdownDelay < 0) lowBatShutdownDelay = 0;
    }
    catch (NullPointerException x) {}
    catch (Exception x)
    {
      System.out.println(
          "ERROR: driver.properties entry power.lowBatShutdownDelay");
    }

    debug("power.acFailShutdown=" + acFailShutdownEnabled);
    debug("power.lowBatShutdown=" + lowBatShutdownEnabled);
    debug("power.acFailShutdownDelay=" + acFailShutdownDelay);
    debug("power.lowBatShutdownDelay=" + lowBatShutdownDelay);
    debug("power.upsShutdownDelay=" + upsShutdownDelay);
    debug("power loaded...");

    // Every exception is caught inside the loop, so polling never ends.
    while (true)
    {
      try
      {
        debug("sleeping....");
        Thread.sleep(pollRate * 1000);
        debug("awake....");
        // done is set when opening the port fails, when the receive thread hits a read error, or
        // after a failed poll; stopping first closes any old port before it is reopened.
        if (done)
        {
          stopReceiveThread();
          startReceiveThread();
        }
        // The receive thread stores bytes only in READY state. Clearing the buffer also resets its
        // byte count, so the reply starts at position 0 of a new frame.
        setDriverState(READY);
        clearInputBuffer();
        write(1);

        // True when no full frame arrived within 2 seconds; all readings are then treated as
        // invalid.
        if (timeOut(2000))
        {
          debug("WARNING: NO RESPONSE FROM UPS");
          upsDataValid = false;
        }
        else
        {
          UpsResponse upsResponse = new UpsResponse(response);
          upsDataValid = true;
          load = upsResponse.getLoad();
          charge = upsResponse.getCharge();
          inputVoltage = upsResponse.getInputVoltage();
          outputVoltage = upsResponse.getOutputVoltage();
          inputFreq = upsResponse.getInputFreq();
          outputFreq = upsResponse.getOutputFreq();
          acPowerFail = upsResponse.isAcPowerFail();
          batteryLow = upsResponse.isBatteryLow();
          upsOff = upsResponse.isUpsOff();
          upsFault = upsResponse.isUpsFault();
          upsTest = upsResponse.isUpsTest();

          debug(upsResponse.toString());
        }

        thisPowerOk = checkPower();
        if (thisPowerOk == lastPowerOk)
        {
          if (thisPowerOk) debug("power OK");
          else debug("power FAILED");
        }
        else   // change in power state
        {
          // Falling edge: starts the AC-fail timer with the delay times 60, so 10 becomes 600, and
          // records the tick for the countdown.
          if (!thisPowerOk && lastPowerOk)   // start power-loss shutdown timer
          {
            debug("power lost...");
            acFailShutdownTimerExpired = false;
            acFailShutdownTimerId =
                Nre.platform().timers().addSoftTimer(this,
                                                      acFailShutdownDelay*60);
            fireCallback(POWER_LOST);
            timeOfPowerLoss = Nre.platform().ticks();
          }
          else if (thisPowerOk && !lastPowerOk)
          {
            // cancel power-loss shutdown timer
            debug("power restored...");
            // Clearing the expired flag as well means a restore after the timer has fired does not
            // still lead to a shutdown.
            Nre.platform().timers().cancelTimer(acFailShutdownTimerId);
            acFailShutdownTimerExpired = false;
            fireCallback(POWER_RESTORED);
          }
        }
        lastPowerOk = thisPowerOk;

        thisBatteryOk = checkBattery();
        if (thisBatteryOk == lastBatteryOk)
        {
          if (thisBatteryOk) debug("battery OK");
          else debug("battery LOW");
        }
        else   // change in battery state
        {
          if (!thisBatteryOk && lastBatteryOk)
          {
            // battery low, start shutdown timer.
            debug("battery low...");
            lowBatShutdownTimerExpired = false;
            lowBatShutdownTimerId =
                Nre.platform().timers().addSoftTimer(this,
                                                     lowBatShutdownDelay*60);
            fireCallback(BATTERY_FAILED);
            timeOfBatteryLoss = Nre.platform().ticks();
          }
          else if (thisBatteryOk && !lastBatteryOk)
          {
            // battery restored, cancel shutdown timer.
            debug("power restored...");
            Nre.platform().timers().cancelTimer(lowBatShutdownTimerId);
            lowBatShutdownTimerExpired = false;
            fireCallback(BATTERY_PASSED);
          }
        }
        lastBatteryOk = thisBatteryOk;

        // Assigns and tests in one step. lastDataValid starts true, so a failed first poll fires
        // UPS_COMM_FAIL, while a good first poll fires nothing.
        if (thisDataValid = upsDataValid)
        {
          if (thisDataValid != lastDataValid)
          {
            debug("Communications with UPS is OK");
            fireCallback(UPS_COMM_RESTORE, "Communications with UPS is OK");
          }
            lastDataValid = thisDataValid;
        }
        else
        {
          if (thisDataValid != lastDataValid)
          {
            debug("Lost communications with UPS");
            fireCallback(UPS_COMM_FAIL, "Lost communications with UPS");
          }
          lastDataValid = thisDataValid;
        }

        if (debug)
        {
          if (!thisPowerOk)
          {
            // Remaining milliseconds are loss tick plus delay in ms minus now, clamped at 0 and
            // printed in seconds. With a delay of 10 and 120000 ms gone: 600000 - 120000 = 480000,
            // printed as 480.
            long timer = timeOfPowerLoss + acFailShutdownDelay*60*1000 -
                               Nre.platform().ticks();
            if (timer < 0) timer = 0;
            debug("...power down, waiting for shutdown, timer = " +
               timer/1000);
          }

          if (!thisBatteryOk)
          {
            long timer = timeOfBatteryLoss + lowBatShutdownDelay*60*1000 -
                       Nre.platform().ticks();
            if (timer < 0) timer = 0;
            debug("...battery low, waiting for shutdown, timer = " +
               timer/1000);
          }
        }

        // A shutdown happens only when a timer has fired and that kind of shutdown is enabled. The
        // UPS off-delay is sent before the platform shutdown so the UPS cuts power after the OS
        // goes down. The flags are never cleared here, so if shutdown returns, every later poll
        // repeats it.
        if ((acFailShutdownTimerExpired & acFailShutdownEnabled) ||
            (lowBatShutdownTimerExpired & lowBatShutdownEnabled))
        {
          debug("shutting down os, UPS will turn off in " +
                upsShutdownDelay + " minutes...");
          setUPSshutdownDelay(upsShutdownDelay);
          fireCallback(POWER_LOST_SHUTDOWN);
          Nre.platform().shutdown();
          try
            { Thread.sleep(30000); }
          catch (Exception x) {}
        }

      }
      catch (IllegalStateException x)
      {
        // Reached when platform shutdown throws IllegalStateException; polling continues, and with
        // the flags still set the shutdown is tried again on each poll.
        System.out.println(
               "ERROR: shutdown of platform is not supported");
      }
      catch (Exception x)
      {
        System.out.println("ERROR: power driver poll: " + x);
        // Closes the port and sets done, so the next poll reopens it.
        stopReceiveThread();
      }
    }
  }

/////////////////////////////////////////////////////////////////////////
// Serial recieve routines
/////////////////////////////////////////////////////////////////////////
  private static final int IDLE = 0;
  private static final int READY = 1;

  /**
   * Fields shared by the poll thread and the receive thread.
   */
  private UpsDriverSerialHelper helper;
  private boolean done;
  private SerialPort comm;
  private InputStream in;
  private OutputStream out;
  private ReceiveDriver rcvDriver;
  private Thread rcvThread;
  private int state;
  private byte[] response;

  /**
   * Stays true unless receiveMessage runs while timeOut is waiting; both methods synchronize on
   * this object so wait and notify pair up.
   */
  private boolean timeOut;

  /**
   * wait releases the monitor so the receive thread can enter receiveMessage. Returns false if a
   * frame came in and true once millis pass. An interrupt just ends the wait early.
   */
  private final synchronized boolean timeOut(final int millis)
  {
    timeOut = true;
    try { wait(millis); } catch (InterruptedException x) {}
    return timeOut;
  }

  /**
   * Runs on the receive thread; stores the frame, clears the flag and wakes the waiting poll
   * thread.
   */
  private final synchronized void receiveMessage(byte[] response)
  {
    this.response = response;
    timeOut = false;
    notify();
  }

  private final void write(int num)
  {
    // Writes are skipped while shutting down or with no open stream, and errors during shutdown
    // are not reported.
    if(done) return;
    if(out == null) return;
    try { out.write(num); }
    catch(Exception ex)
    {
      /* if shutting down ignore error */
      if(done) return;
      System.out.println("ERROR: power driver write: " + ex);
    }
  }

  /**
   * Returns false and leaves done true when the port cannot be opened; no new receive thread is
   * started then.
   */
  private final boolean startReceiveThread()
  {
    try
    {
      comm = helper.open();
      debug("...........Opened comm port " + helper.getCommPort());

      comm.setInputBufferSize(1);
      in = comm.getInputStream();

      // a read returns as soon as one byte is available
      comm.enableReceiveThreshold(1);

      // a read gives up after 20 ms without data
      comm.enableReceiveTimeout(20);

      System.out.println("************ Comm Receive Threshold = " +
         comm.getReceiveThreshold());
      System.out.println("************ Comm Receive buffer size = " +
         comm.getInputBufferSize());

      out = comm.getOutputStream();
      // Must be cleared before the thread starts, or its read loop would exit at once.
      done = false;
    }
    catch (Exception ex)
    {
      debug("ERROR: " + ex +"\n Port may be in use by another service.");
      done = true;
      return false;
    }

    rcvDriver = new ReceiveDriver();
    rcvThread = new Thread(rcvDriver, "pdrx");
    rcvThread.start();
    rcvThread.setPriority(Thread.NORM_PRIORITY);

    return true;
  }

  public synchronized void stopReceiveThread()
  {
    // done is set first so any read failure the receive thread sees afterwards counts as a normal
    // stop rather than an error.
    done = true;
    /* interrupt receiveDriver.run() */
    if (rcvDriver != null) rcvThread.interrupt();

    rcvDriver = null;
    debug("...closing comm port....");
    if (comm != null) comm.close();
    in = null;
    out = null;
  }


  public void setDriverState(int newState)
  {
    // Does nothing when no receive thread exists.
    if (rcvDriver != null) rcvDriver.setState(newState);
  }

  public int getDriverState()
  {
    return rcvDriver.getState();
  }

  /**
   * Maps a state code to its name, or an empty string for an unknown code.
   */
  public String getState(int newState)
  {
    return rcvDriver.getState(newState);
  }

  public void clearInputBuffer()
  {
    if (rcvDriver != null) rcvDriver.clearInputBuffer();
  }

/////////////////////////////////////////////////////////////////////////
// Class ReceiveDriver

  class ReceiveDriver
    implements Runnable
  {
    /**
     * Shadows the outer state field; only this one controls whether bytes are kept.
     */
    private int state = IDLE;
    private boolean newChar = false;
    private ByteArrayOutputStream rcv = new ByteArrayOutputStream();
    /**
     * Fixed frame length: a reply is complete after exactly 16 bytes.
     */
    static final int MAX = 16;
    int count;

    public void setState(int state)
    {
      this.state = state;
    }

    public int getState()
    {
      return state;
    }

    public void clearInputBuffer()
    {
      rcv.reset();
      count = 0;
    }

    public String getState(int state)
    {
      switch (state)
      {
        case IDLE: return "IDLE";
        case READY: return "READY";
      }

       return "";
    }


    public void run()
    {
      int c;
      byte ch;
      state = IDLE;
      count = 0;

      while(!done)
      {
        try
        {
          c = in.read();
          // A read that yields -1 is skipped without counting a byte.
          newChar = (c != -1);
          ch = (byte)(c & 0x0ff);
        }
        catch(Exception ex)
        {
          if(!done)
          {
            System.out.println("\nioException in AndoverDriver: " + ex);
            Thread.dumpStack();
            done = true;
          }
          else
            System.out.println("\n Ending Win32PowerDriver receiveDriver task!");

          return;
        }

        if(newChar)
        {
          // Every byte is counted, even in IDLE. Once the count passes 16 without a completed
          // frame, the buffer is dropped and counting restarts. In READY the 16th byte completes
          // the frame and resets the count.
          count++;
          if (count > MAX)
          {
            count = 0;
            rcv.reset(); // sync lost
          }

          switch (state)
          {
            case READY: 
              rcv.write(ch);
              if (count == MAX)
              {
                messageComplete();
                count = 0;
              }
              break;
          }
        }
      }
    }

    private final void messageComplete()
    {
      // Hands over a copy of the buffered bytes, then empties the buffer for the next frame.
      receiveMessage(rcv.toByteArray());
      rcv.reset();
    }
  }

  /**
   * Runs as the soft-timer callback. It matches the id against each pending timer, sets the flag
   * the poll loop checks and marks the timer as no longer pending.
   */
  public long timerExpired(int timerId, Object context)
  {
    if (timerId == acFailShutdownTimerId)
    {
      acFailShutdownTimerExpired = true;
      acFailShutdownTimerId = -1;
    }
    if (timerId == lowBatShutdownTimerId)
    {
      lowBatShutdownTimerExpired = true;
      lowBatShutdownTimerId = -1;
    }
    return 0;
  }
}
