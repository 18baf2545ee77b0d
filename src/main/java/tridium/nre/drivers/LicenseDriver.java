// SKELETON: to be written
package tridium.nre.drivers;

import tridium.nre.Driver;
import tridium.nre.LicenseException;

public class LicenseDriver extends Driver
{
  public void checkFeature(String moduleName) throws LicenseException { throw new LicenseException(moduleName); }
  public void dump() { }
  public static void genTemp() throws Exception { }
  public LicenseDriver() { super("license"); }
}
