/*
 * Registers six serial ports, COM1 through COM6, with CommPortIdentifier and builds a
 * VxWorksSerialPort when a serial port is requested.
 */
package tridium.nre.vxworks.comm;

import java.io.IOException;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

public class VxWorksCommDriver
  implements CommDriver
{
  private static final int NUM_SERIAL_PORTS = 6;

  public void initialize()
  {
    for (int i = 0; i < NUM_SERIAL_PORTS; i++)
    {
      String portName = "COM" + (i + 1);
      CommPortIdentifier.addPortName(portName, CommPortIdentifier.PORT_SERIAL, this);
    }
  }

  /**
   * Any type other than PORT_SERIAL, or an IOException while opening, yields null; the exception
   * is only printed.
   */
  public CommPort getCommPort(String name, int type)
  {
    try
    {
      switch (type)
      {
        case CommPortIdentifier.PORT_SERIAL:
          return new VxWorksSerialPort(name);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    return null;
  }


}
