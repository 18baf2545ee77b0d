/*
 * Stand-in for javax.comm.CommPortIdentifier (Java Communications
 * API), which no registry serves: written from its callers in
 * tridium.nre.  It is the registry of the ports that the drivers add
 * and of who owns each one.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * CommPortIdentifier names one port of a CommDriver and
 * hands out its ownership: one owner at a time.
 */
public class CommPortIdentifier
{
  public static final int PORT_SERIAL = 1;

////////////////////////////////////////////////////////////////
// Registry
////////////////////////////////////////////////////////////////

  /**
   * Register a port of a driver.
   */
  public static void addPortName(String portName, int portType, CommDriver driver)
  {
    ports.addElement(new CommPortIdentifier(portName, portType, driver));
  }

  /**
   * Get the identifier of the named port.
   */
  public static CommPortIdentifier getPortIdentifier(String portName)
    throws NoSuchPortException
  {
    synchronized(ports)
    {
      for(int i=0; i<ports.size(); ++i)
      {
        CommPortIdentifier id = (CommPortIdentifier)ports.elementAt(i);
        if (id.name.equals(portName)) return id;
      }
    }
    throw new NoSuchPortException(portName);
  }

  /**
   * Get the identifiers of all the ports, in the order added.
   */
  public static Enumeration getPortIdentifiers()
  {
    return ((Vector)ports.clone()).elements();
  }

////////////////////////////////////////////////////////////////
// Port
////////////////////////////////////////////////////////////////

  public String getName() { return name; }

  public int getPortType() { return type; }

  /**
   * Name of the owner, or null when the port is free.
   */
  public synchronized String getCurrentOwner() { return owner; }

  public synchronized boolean isCurrentlyOwned() { return owner != null; }

  /**
   * Open the port for the owner, waiting at most timeout ms
   * for another owner to close it.
   */
  public synchronized CommPort open(String appName, int timeout)
    throws PortInUseException
  {
    long end = System.currentTimeMillis() + timeout;
    while(owner != null)
    {
      long left = end - System.currentTimeMillis();
      if (left <= 0) throw new PortInUseException(name + " is owned by " + owner);
      try { wait(left); } catch(InterruptedException e) { throw new PortInUseException(name + " is owned by " + owner); }
    }
    CommPort p = driver.getCommPort(name, type);
    if (p == null) throw new PortInUseException(name + " cannot be opened");
    p.portId = this;
    port = p;
    owner = appName;
    return p;
  }

  /**
   * Called by CommPort.close().
   */
  synchronized void release(CommPort p)
  {
    if (port != p) return;
    port = null;
    owner = null;
    notifyAll();
  }

  private CommPortIdentifier(String name, int type, CommDriver driver)
  {
    this.name = name;
    this.type = type;
    this.driver = driver;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Vector ports = new Vector();

  private String name;
  private int type;
  private CommDriver driver;
  private String owner;
  private CommPort port;
}
