package tridium.nre.drivers;

import tridium.nre.Driver;

/**
 * OpcDAServerDriver is the driver of the platform's
 * OPC Data Access server.
 */
public abstract class OpcDAServerDriver extends Driver
{
  /**
   * Subclasses supply the server; this class only fixes the driver name.
   */
  public OpcDAServerDriver()
  {
    super("opcDAServer");
  }
}
