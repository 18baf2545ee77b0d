/*
 * Binds the power driver's mains-power and battery checks to native code.
 */
package tridium.nre.vxworks.power;

import tridium.nre.drivers.PowerDriver;

public class VxWorksPowerDriver
  extends PowerDriver
{
  public native boolean checkPower();
  public native boolean checkBattery();
}
