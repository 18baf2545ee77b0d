/*
 * Receives the events PowerDriver.fireCallback dispatches, one method per event code; only the UPS
 * communication events carry a message.
 */
package tridium.nre.drivers;

public interface PowerListener
{
	public void powerLost();
	
	public void powerLostShutdown();
	
	public void powerRestored();
	
	public void batteryFailed();
	
	public void batteryPassed();
	
	public void upsCommLoss(String s);
	
	public void upsCommRestore(String s);
}
