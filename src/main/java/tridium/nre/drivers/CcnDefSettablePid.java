/*
 * Lets a CCN definition receive its pid byte after construction.
 */
package tridium.nre.drivers;

public interface CcnDefSettablePid
{
  public void setPid(byte pid);
}
