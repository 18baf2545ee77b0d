package tridium.nre.drivers;

import java.util.Enumeration;

import javax.comm.CommDriver;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;

import tridium.nre.Driver;
import tridium.nre.Nre;

/**
 * TCommDriver gives access to the serial ports of the platform.
 * Its load creates the platform's javax.comm.CommDriver, named
 * by the driver property "comm.driver", and initializes it so
 * that it registers its ports.
 */
public class TCommDriver extends Driver
{
  /**
   * Get the identifier of the named port (COM1...).
   */
  public CommPortIdentifier getPortIdentifier(String portName)
    throws NoSuchPortException
  {
    // Finds only ports that a CommDriver has registered, so names resolve after doLoad has run.
    return CommPortIdentifier.getPortIdentifier(portName);
  }

  /**
   * Get the identifiers of all the ports.
   */
  public Enumeration getPortIdentifiers()
  {
    return CommPortIdentifier.getPortIdentifiers();
  }

  protected void doLoad() throws Exception
  {
    // The class name may carry surrounding blanks, hence the trim; it needs a public no-argument
    // constructor.
    String className = Nre.platform().getDriverProperty("comm.driver");
    if (className == null) throw new Exception("Missing driver property comm.driver");
    CommDriver driver = (CommDriver)Class.forName(className.trim()).newInstance();
    // Registering the ports happens here; without it no port is listed.
    driver.initialize();
  }

  public TCommDriver()
  {
    super("comm");
  }
}
