/*
 * Stand-in for javax.comm.SerialPortEventListener (Java
 * Communications API), which no registry serves: written from its
 * callers in tridium.nre.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
  public void serialEvent(SerialPortEvent ev);
}
