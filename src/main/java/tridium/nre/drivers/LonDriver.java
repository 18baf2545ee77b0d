package tridium.nre.drivers;

import tridium.nre.Driver;

/**
 * LonDriver gives access to the LON network interfaces
 * of the platform by handle.
 */
public abstract class LonDriver extends Driver
{
  /**
   * Open the named LON device and return its handle.
   */
  public abstract int open(String devName) throws Exception;

  /**
   * Write a message to the device with the specified handle.
   */
  public abstract void write(int handle, byte[] data) throws Exception;

  /**
   * Read the next message from the device with the specified
   * handle, or return null if nothing is waiting.
   */
  public abstract byte[] read(int handle) throws Exception;

  /**
   * Every platform's LON driver is built under the one driver name "lon"; subclasses supply the
   * device calls.
   */
  public LonDriver()
  {
    super("lon");
  }
}
