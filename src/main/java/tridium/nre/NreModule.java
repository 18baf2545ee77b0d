/*
 * Declares the "nre" module with its version, one jar target path, no dependencies, and false for
 * isJaceInstallable.
 */
package tridium.nre;

/**
 * NreModule defines the nre module.
 */
public class NreModule
  extends Module
{
  public NreModule()
  {
    super("nre", "2.301.535.v1");
  }
  
  public String[] getJarTargets()
  {
    return new String[] { "/tridium/nre" };
  }
  
  public String getDependencies()
  {
	return "";
  }
  
  public boolean isJaceInstallable() { return false; }
}
