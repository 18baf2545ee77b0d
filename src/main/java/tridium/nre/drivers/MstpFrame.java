/*
 * Holds one frame's source address, payload bytes and expecting-reply flag. It can be built empty
 * and filled through setters, or filled in one step by the constructor.
 */
package tridium.nre.drivers;

/**
 * MstpFrame Component
 */
public class MstpFrame
{
  byte srcAddr;
  byte data[];
  boolean dataExpectingReply;

  public byte getSrcAddr() { return srcAddr; }
  public void setSrcAddr(byte srcAddr) { this.srcAddr = srcAddr; }

  public byte[] getData() { return data; }
  /**
   * Stores the caller's array without copying, as the constructor also does, so later changes to
   * that array show through getData.
   */
  public void setData(byte[] data) { this.data = data; }

  public boolean getDataExpectingReply() { return dataExpectingReply; }
  public void setDataExpectingReply(boolean dataExpectingReply)
    { this.dataExpectingReply = dataExpectingReply; }

  public MstpFrame()
  {
  }

  public MstpFrame(byte srcAddr, byte[] data, boolean dataExpectingReply)
  {
    this.srcAddr = srcAddr;
    this.data = data;
    this.dataExpectingReply = dataExpectingReply;
  }
}
