/*
 * Loads a power-monitoring driver only when /dev/powerd/batteryType names a sealed lead acid
 * battery, then opens the native power interface whose handle checkPower and checkBattery pass to
 * their native tests.
 */
package tridium.nre.qnx.power;

import java.io.BufferedReader;
import java.io.FileReader;

import tridium.nre.DriverException;
import tridium.nre.drivers.PowerDriver;

public class QnxPowerDriver extends PowerDriver
{
	int handle;
	boolean isSla;

	public void doLoad()
	{
		super.doLoad();

		try
		{
			BufferedReader br = new BufferedReader(new FileReader("/dev/powerd/batteryType"));
			String batteryType = br.readLine();
			br.close();
			if (!batteryType.equals("SealedLeadAcid"))
				throw new DriverException("Unsupported batteryType", "power");
			handle = openPowerd0();
			if (handle == -1)
				System.out.println("ERROR: power driver can't open /dev/powerd");
		}
		catch (Exception ex)
		{
			// Any failure, including an unsupported battery type or a null first line, is rethrown
			// as one DriverException with the cause attached; since doLoad declares nothing,
			// DriverException must be unchecked.
			throw new DriverException("Cannot load power driver", "power", ex);
		}
	}

	public boolean checkPower()
	{
		return checkPower0(handle);
	}

	public boolean checkBattery()
	{
		// tests the Sealed Lead Acid battery
		return testBatterySla0(handle);
	}

	private final native int openPowerd0();

	private final native boolean checkPower0(int handle);

	private final native boolean testBatterySla0(int handle);
}
