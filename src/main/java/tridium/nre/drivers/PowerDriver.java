/*
 * Watches mains power and battery status on a background thread and reports changes to registered
 * PowerListener objects. doLoad reads the power.* driver properties and sets enabled. startPolling
 * then starts the poll thread, but only if the driver is enabled and only on the first call. Each
 * poll sleeps pollRate seconds and tests the battery at most once per batteryTestRate. When power
 * is lost it arms a platform soft timer, and timerExpired sets a volatile flag that the next poll
 * acts on by firing the shutdown callback and shutting the platform down. checkPower, checkBattery
 * and the UPS getters return fixed defaults here.
 */
package tridium.nre.drivers;

import java.util.Vector;

import tridium.nre.Driver;
import tridium.nre.Nre;

public class PowerDriver extends Driver
	implements Runnable, TimerListener
{
	/**
	 * Event codes for fireCallback; each picks one PowerListener method in its switch, and a code
	 * outside 0..6 notifies no one.
	 */
	protected static final int POWER_LOST   			= 0;
	protected static final int POWER_RESTORED  			= 1;
	protected static final int POWER_LOST_SHUTDOWN 		= 2;
	protected static final int BATTERY_FAILED			= 3;
	protected static final int BATTERY_PASSED			= 4;
	protected static final int UPS_COMM_FAIL			= 5;
	protected static final int UPS_COMM_RESTORE			= 6;
				
	/**
	 * Guarded by this object's monitor; fireCallback iterates over a copy, so listeners added or
	 * removed during a notification do not affect that notification.
	 */
	protected Vector listeners = new Vector(5);
	/**
	 * Written by timerExpired on the timer's thread and read by the poll thread, hence volatile.
	 */
	protected volatile boolean shutdownTimerExpired = false;
	/**
	 * Is -1 while no shutdown timer is pending; it is set when power is lost and passed to
	 * cancelTimer when power is restored.
	 */
	protected volatile int shutdownTimerId = -1;
	protected int shutdownTimerLength;
	protected int pollRate;
	/**
	 * Starts true, so messages before doLoad are printed; doLoad resets it to false once the
	 * driver is enabled, unless power.debug says true.
	 */
	protected boolean debug=true;	
	/**
	 * A value of -1 means no battery test has run yet; run resets it to -1 so that its first poll
	 * tests the battery.
	 */
	protected long lastBatteryTestTime;
	protected boolean batteryOk;
	protected int batteryTestRate;

	// for batteryTestRates
	protected static final int DEFAULT_BATTERY_TEST_RATE  = (1000 * 60 * 15);
	/**
	 * Lower bound for power.batteryTestRate: 1000*60*5 = 300000, a third of the 900000 default.
	 */
	protected static final int MIN_BATTERY_TEST_RATE      = (1000 * 60 * 5);
	
	
////////////////////////////////////////////////////////////////
//Startup
////////////////////////////////////////////////////////////////
	
	private boolean started = false;
	/**
	 * Set only by doLoad, and only when power.enabled reads "true" ignoring case and surrounding
	 * spaces.
	 */
	private boolean enabled = false;
	
   /**
    * Verify that the PowerDriver is enabled and read its settings
    * from driver.properties.  If the PowerDriver is not enabled,
    * this will do nothing.
    */
	public void doLoad()
	{
		// An absent entry or "false" leaves the driver silently disabled; any other value besides
		// "true" prints an error and also leaves it disabled.
		String s = Nre.platform().getDriverProperty("power.enabled");
		if(s == null)
			return;
		else if(s.trim().equalsIgnoreCase("false"))
			return;
		else if( s.trim().equalsIgnoreCase("true")== false )
		{
			System.out.println("ERROR: driver.properties entry power.enabled");
			return;
		}
		enabled = true;
		
		// Defaults, applied only once the driver is enabled; each property read below may override
		// its default.
		pollRate = 15;
		debug = false;
		shutdownTimerLength = 60;
		batteryTestRate = DEFAULT_BATTERY_TEST_RATE;

		// If the property is absent (null), trim throws NullPointerException, which is swallowed
		// so the default stays; a non-numeric value prints an error and also keeps the default.
		try { pollRate   = Integer.parseInt(Nre.platform().getDriverProperty("power.pollRate").trim());        }
		catch(NullPointerException e){}
		catch(Exception e){System.out.println("ERROR: driver.properties entry power.pollRate");}
		
		try { shutdownTimerLength  = Integer.parseInt(Nre.platform().getDriverProperty("power.shutdownDelay").trim()); }
		catch(NullPointerException e){}
		catch(Exception e){System.out.println("ERROR: driver.properties entry power.shutdownDelay");}

		// A parsed value below the minimum is raised to it, e.g. 60000 becomes 300000; a failed
		// parse leaves the 900000 default.
		try { batteryTestRate = Integer.parseInt(Nre.platform().getDriverProperty("power.batteryTestRate").trim());
			  if (batteryTestRate < MIN_BATTERY_TEST_RATE)
				  batteryTestRate = MIN_BATTERY_TEST_RATE; }
		catch(NullPointerException e){}
		catch(Exception e){System.out.println("ERROR: driver.properties entry power.batteryTestRate");}
		
		// Only NullPointerException is caught here; a value other than true or false prints an
		// error and leaves debug false.
		try { s = Nre.platform().getDriverProperty("power.debug").trim();
			if( s.equalsIgnoreCase("true"))
				debug = true;
			else if( s.trim().equalsIgnoreCase("false"))				
				debug = false;
			else				
				System.out.println("ERROR: driver.properties entry power.debug");
		} catch(NullPointerException e){}
		
		// These lines print only if power.debug turned debug on.
		debug("power.debug=true");
		debug("power.pollRate=" + pollRate);					
		debug("power.shutdownDelay (j4xx/5xx only)=" + shutdownTimerLength);
		debug("power.batteryTestRate (j4xx/5xx only)=" + batteryTestRate);
	}
	
	/**
	 * Does nothing until doLoad has enabled the driver; later calls start no second thread.
	 */
	public void startPolling()
	{
		if (!enabled)
		    return;

		if( started == false)
		{
			//This starts up the PowerDriver Poller
			(new Thread(this, "PowerDriver" )).start();
		}
		
		started = true;
	}

	///////////////////////////////////////////
	//Listener/Callback mechanism
	///////////////////////////////////////////
	public synchronized void addListener(PowerListener l)
	{
		// Removing first keeps each listener in the list once, so adding it twice does not double
		// its callbacks.
		removeListener(l);
		listeners.addElement(l);
	}
		
	public synchronized void removeListener(PowerListener l)
	{
		listeners.removeElement(l);
	}

	public String getDriverName() { return Nre.platform().getDriverProperty("driver.power");}
	
	protected void fireCallback(int type)
	{
		// Events without detail text pass an empty message.
		fireCallback( type, "" );
	}
	
	protected void fireCallback(int type, String msg)
	{
		Vector ls = null;
		// Copies the list under the lock and calls listeners without holding it, so a slow
		// listener does not block addListener or removeListener.
		synchronized(this){ls = (Vector)listeners.clone();}			
		for( int i=0; i < ls.size(); i++ )
		{
			// An exception from one listener is printed, and the remaining listeners are still
			// notified.
			try
			{
				PowerListener l = (PowerListener)ls.elementAt(i);
				// Only the UPS communication events pass msg on.
				switch( type )
				{
				  case POWER_LOST:  		l.powerLost(); 			break;
				  case POWER_RESTORED: 		l.powerRestored(); 		break;
				  case POWER_LOST_SHUTDOWN: l.powerLostShutdown();  break;
				  case BATTERY_FAILED: 		l.batteryFailed(); 		break;
				  case BATTERY_PASSED: 		l.batteryPassed(); 		break;
				  case UPS_COMM_FAIL:		l.upsCommLoss(msg); 	break;
				  case UPS_COMM_RESTORE:	l.upsCommRestore(msg);	break;
				}
			}			
			catch(Exception ee){ ee.printStackTrace(); }
	    }			
	}		
	
	
////////////////////////////////////////////////////////////////
//Methods that Platform-specific subclasses will probably override
////////////////////////////////////////////////////////////////
	
	/**
	 *  Accesses power status through serial port or other means.
	 */
	public boolean checkPower()
	{
		// The default always reports power present, so with it the poll loop never detects a loss.
		return true;
	}
	
	/**
	 * Called periodically, based on the battery test rate
	 * (power.batteryTestRate in driver.properties, defaults to 15 minutes).
	 *  Accesses battery status through serial port or other means.
	 */
	public boolean checkBattery()
	{
		// The default always reports a passing battery.
		return true;
	}
	
	/**
	 * Returns false here, so the zeros and falses of the getters below carry no UPS reading.
	 */
	public boolean isUpsDataValid(){ return false; }

	public float getUpsLoad(){ return 0; }
	
	public float getUpsCharge(){ return 0; }
	
	public float getUpsInputVoltage(){ return 0; }
	
	public float getUpsOutputVoltage(){ return 0; }
	
	public float getUpsInputFreq(){ return 0; }
	
	public float getUpsOutputFreq(){ return 0; }
	
	public boolean isUpsAcPowerFail(){ return false; }

	public boolean isUpsBatteryLow(){ return false; }
	
	public boolean isUpsOff(){ return false; }
	
	public boolean isUpsFault(){ return false; }
		
	public boolean isUpsTest(){ return false; }
			
////////////////////////////////////////////////////////////////
//Implementation
////////////////////////////////////////////////////////////////
	
	protected void debug(String s){ if (debug) System.out.println(">>> PowerDriver: " + s ); }
		
	/**
	 * Polls battery and power status, firing callbacks on changes.
	 */
	public void run()
	{		
		// prevPower starts true, so power already off at the first poll counts as a loss and arms
		// the shutdown timer.
		boolean prevPower  = true,
				currPower  = true,
				currBattery = true;
		
		// batteryOk starts true, so a failed first test fires BATTERY_FAILED, while a passing
		// first test fires nothing.
		lastBatteryTestTime = -1;
		batteryOk = true;
		
		while(true)
		{		
			try
			{			
				debug("sleeping....");
				// pollRate is in seconds; the default of 15 sleeps 15000 ms before each check.
				Thread.sleep(pollRate * 1000);
				debug("awake....");
				
				long now = Nre.platform().ticks();
				
				// Tests when no test has run yet, or when more than batteryTestRate has passed
				// since the last test; e.g. with a rate of 900000 and a last test at tick 1000,
				// the next test runs after tick 901000.
				if ((lastBatteryTestTime == -1) || 
				    (now - lastBatteryTestTime > batteryTestRate))
				{
					currBattery = checkBattery();
					debug("testing battery...passed =" + currBattery);
					
					// Callbacks fire only when the battery state changes, not on every test.
					if(currBattery != batteryOk)
					{
						if(currBattery)
						{
							debug("battery FAILED --> PASSED");				
							fireCallback(BATTERY_PASSED);
						}
						else
						{
							debug("battery PASSED --> FAILED");				
							fireCallback(BATTERY_FAILED);
						}
						batteryOk = currBattery;
					}
					
					// Recorded whether or not the state changed, so the interval always counts
					// from the last test.
					lastBatteryTestTime = now;
				}
				
				
				currPower = checkPower();										
			
				// An unchanged state only logs.
				if(currPower == prevPower)
				{
					if(currPower)
						debug("power OK");
					else
						debug("power FAILED");
					
				}
				else if( currPower == false && prevPower == true) //On to Off				
				{
					debug("power lost...");
					// Clears any earlier expiry before arming a new timer, so the flag reflects
					// only this outage.
					shutdownTimerExpired = false;
					// The platform calls timerExpired on this object when the timer runs out.
					shutdownTimerId = Nre.platform().timers().addSoftTimer(this,shutdownTimerLength);
					fireCallback(POWER_LOST);				
				}
				else if( currPower == true && prevPower == false ) //Off to On
				{
					debug("power restored...");					
					// Cancelling stops a pending shutdown; clearing the flag also discards an
					// expiry that landed since the last poll, because the flag is checked below,
					// after this.
					Nre.platform().timers().cancelTimer(shutdownTimerId);		
		            shutdownTimerExpired = false;
		            fireCallback(POWER_RESTORED);
				}				
			
				// Saved for the next poll's edge detection.
				prevPower = currPower;											
				
				// Checked once per poll, so the shutdown comes up to pollRate seconds after the
				// timer expires, and only if that same poll did not find power restored.
				if (shutdownTimerExpired)
				{
					debug("shutting down...");					
					// Listeners are notified before the platform shuts down.
					fireCallback(POWER_LOST_SHUTDOWN);
					//shutdown the platform
					Nre.platform().shutdown();			
				}								
			}
			catch(Exception e){}
		}			
	}
			
	/**
	 *  Callback from Platform.timers for shutdown on power loss
	 */
	public long timerExpired(int id, Object o)
	{
		// Runs on the timer's thread and only sets the flag; the callback and the shutdown are
		// left to the poll thread.
		shutdownTimerExpired = true;
		shutdownTimerId = -1;
		return 0;
	}
	
	public PowerDriver()
	{
		super("power");		
	}			                      
}
