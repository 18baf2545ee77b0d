package tridium.nre;

/**
 * LicenseException is raised when a license check
 * does not permit a requested feature.
 */
public class LicenseException
  extends Exception
{
  /**
   * Checked, so callers of a license check must handle a denied feature.
   */
  public LicenseException(String msg) { super(msg); }           
}
