package tridium.nre.drivers;

/**
 * MstpListener receives the frames that an MSTP
 * trunk reads off the network.
 */
public interface MstpListener
{
  /**
   * Called once for each frame the trunk reads off the network.
   */
  public void receiveFrame(byte srcAddr, byte[] data, boolean dataExpectingReply);
}
