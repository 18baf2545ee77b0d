/*
 * Stand-in for javax.comm.CommDriver (Java Communications API), which
 * no registry serves: written from its callers in tridium.nre.
 */
package javax.comm;

/**
 * CommDriver is a platform's port driver: initialize() registers
 * its ports with CommPortIdentifier.addPortName and getCommPort
 * opens one of them.
 */
public interface CommDriver
{
  /**
   * Register the ports of this driver.
   */
  public void initialize();

  /**
   * Open the named port of the given type, or return null.
   */
  public CommPort getCommPort(String portName, int portType);
}
