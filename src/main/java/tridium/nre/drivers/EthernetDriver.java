/*
 * Abstract driver registered as ethernet with open, close, send and MAC address calls for a
 * subclass to implement. It holds at most one listener, which subclasses reach through the
 * protected field.
 */
package tridium.nre.drivers;

import tridium.nre.Driver;

public abstract class EthernetDriver extends Driver
  implements EthernetConst
{
  // Interfaces
  public abstract void doOpen()  throws Exception;
  public abstract void doClose() throws Exception;
  public abstract void sendPacket(byte[] packet) throws Exception;
  public abstract void getAddress(byte[] address) throws Exception;

  // Listeners
  public void addListener(EthernetListener l) { listener = l; }
  /**
   * Clears the listener only when the same instance is passed; any other argument leaves it in
   * place.
   */
  public void removeListener(EthernetListener l) { if (listener == l) listener = null; }
  protected EthernetListener listener;

  // Constructor
  public EthernetDriver()
  {
    super("ethernet");
  }
}
