// SKELETON: to be written
package tridium.nre.drivers;

import tridium.nre.Driver;

public class TCommDriver extends Driver
{
  public TCommDriver() { super("comm"); }
}
