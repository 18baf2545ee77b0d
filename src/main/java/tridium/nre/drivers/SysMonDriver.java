package tridium.nre.drivers;

import java.util.Vector;

import tridium.nre.Driver;
import tridium.nre.Nre;

/**
 * Base system monitor: every reading returns zero, polling does nothing and no callbacks fire.
 * Platform subclasses override what they support.
 */
public class SysMonDriver extends Driver implements Runnable
{

	protected Vector listeners = new Vector(5);
	protected boolean debug = false;
	protected boolean started = false;
	
	/**
	 * The base needs no initialization.
	 */
	public void doLoad()
	{
		// Override this to do any driver-specific initialization
	}
	
	public void startPolling()
	{
		// This is a no-op. Override and start your Driver here
	}

	/**
	 * The cpu temperature.
	 *
	 * @return the cpu temperature
	 */
	public int getCpuTemp() { return 0; }

	/**
	 * The cpu temperature hi limit.
	 *
	 * @return the cpu temperature hi limit
	 */
	public int getCpuTempHiLmt() { return 0; }

	/**
	 * The RTC battery voltage in volts.
	 *
	 * @return the RTC battery voltage
	 */
	public float getRtcVoltage() { return 0.0f; }

	/**
	 * The RTC battery voltage lo limit in volts.
	 *
	 * @return RTC battery voltage lo limit
	 */
	public float getRtcVoltageLoLmt() { return 0.0f; }

	/**
	 * The voltage in volts for the given rail.
	 *
	 * @return the voltage in volts for the given rail
	 */
	public float getVoltage(int rail)  { return 0.0f; }

	/**
	 * The voltage hi limit in volts for the given rail.
	 *
	 * @return rail voltage hi limit in volts
	 */
	public float getVoltHiLmt(int rail) { return 0.0f; }

	/**
	 * The voltage lo limit in volts for the given rail.
	 *
	 * @return rail voltage lo limit in volts
	 */
	public float getVoltLoLmt(int rail) { return 0.0f; }

	/**
	 * The CPU fan speed.
	 *
	 * @return The CPU fan speed in rpm
	 */
	public float getCpuFanSpd() { return 0.0f; }

	/**
	 * The system fan speed.
	 *
	 * @return The system fan speed in rpm
	 */
	public float getSysFanSpd() { return 0.0f; }

	/**
	 * The cpu fan speed lo limit in rpm.
	 *
	 * @return cpu fan speed lo limit
	 */
	public float getCpuFanSpdLoLmt() { return 0.0f; }

	/**
	 * The sys fan speed lo limit in rpm.
	 *
	 * @return system fan speed lo limit
	 */
	public float getSysFanSpdLoLmt() { return 0.0f; }

	/**
	*
	* The RTC battery voltage, in volts
	*
	* @return The value for the RTC battery voltage in volts
	*
	*/
	public float getRtcBatVoltage() { return 0.0f; }

	/**
	*
	* Gets hard measures, from thermal chip, fan speed, and voltage levels
	*
	*/
	public void takeMeasure() {}

	/**
	*
	* Gets the last temperature measure
	*
	*/
	public int getBufferedCpuTemp() { return 0; }

	/**
	*
	* Gets the last rail voltage measure
	*
	*/
	public float getBufferedVoltage(int rail) { return 0.0f; }

	/**
	*
	* Gets the last CPU fan speed measure
	*
	*/
	public float getBufferedCpuFanSpd() { return 0.0f; }
	
	/**
	*
	* Gets the last system fan speed measure
	*
	*/
	public float getBufferedSysFanSpd() { return 0.0f; }

	/**
	 * The given temperature.
	 *
	 * @return the temperature value
	 */
	public int getTemperatures(int which)  { return 0; }

	/**
	 * The board temperature hi limit.
	 *
	 * @return the hi limit value
	 */
	public int getBoardTempHiLmt()  { return 0; }
	
	/**
	 * The RAM temperature hi limit.
	 *
	 * @return the hi limit value
	 */
	public int getRamTempHiLmt()  { return 0; }
	
	///////////////////////////////////////////
	//Listener/Callback mechanism
	///////////////////////////////////////////
	public synchronized void addListener(SysMonListener l)
	{
		// Removing first keeps a listener from being registered, and notified, twice.
		removeListener(l);
		listeners.addElement(l);
	}

	public synchronized void removeListener(SysMonListener l)
	{
		listeners.removeElement(l);
	}

	public String getDriverName()
	{
		return Nre.platform().getDriverProperty("driver.sysmon");
	}

	/**
	 * Does nothing here; subclasses may override to notify listeners.
	 */
	protected void fireCallback(int type, String msg)
	{
	}

	/**
	 * Only prints a warning, so a subclass that runs this on a thread must override it.
	 */
	public void run() { System.out.println("SysMon.run -- need to override this!");	}

	protected void debug(String msg)
	{
		// Prefixed with System.currentTimeMillis() so messages from different polls can be
		// ordered.
		if (debug)
			System.out.println(System.currentTimeMillis() + " >>> SysMonDriver: " + msg );
	}

	public SysMonDriver()
	{
		super("sysmon");
	}
}
