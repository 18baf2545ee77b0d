/*
 * Exposes an object's raw payload bytes through getData.
 */
package tridium.nre.drivers;

public interface CcnDataWrapper
{
  public byte[] getData();
}
