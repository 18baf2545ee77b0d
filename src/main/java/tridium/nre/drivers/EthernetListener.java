/*
 * Callback that receives one whole packet as a byte array; an EthernetDriver holds one.
 */
package tridium.nre.drivers;

public interface EthernetListener
{
  void receivePacket(byte[] packet);
}
