/*
 * Carries one message a CCN device sent unprompted: destination and source address and bus, pid,
 * extension, command byte and a payload with its own length. CcnDriver.unsolicitedMessageReceived
 * passes it to the registered CcnUnsolMsgListener. The constructor keeps the caller's data array
 * as is, so getData returns that same array while getDataCopy builds a new one trimmed to
 * dataLength.
 */
package tridium.nre.drivers;

public class CcnUnsolicitedMsg
  implements CcnDataWrapper
{
  //////////////////////////////////////////////////////////////////////////
  // getters for byte fields
  //////////////////////////////////////////////////////////////////////////
  public int getDestAddr() { return ((int)destAddr & 0xff);}
  /**
   * Like getDestAddr, each of these getters widens its byte as unsigned, so a byte of -1 gives
   * 255.
   */
  public int getDestBus() { return ((int)destBus & 0xff);}
  public int getSrcAddr() { return ((int)srcAddr & 0xff);}
  public int getSrcBus() { return ((int)srcBus & 0xff);}
  public int getCommand() { return ((int)command & 0xff);}

  //////////////////////////////////////////////////////////////////////////
  // misc
  //////////////////////////////////////////////////////////////////////////
  public byte[] getDataCopy()
  {
    // Copies the first dataLength bytes, so dataLength must not exceed data.length; a dataLength
    // of 0 gives an empty array.
    byte[] d = new byte[dataLength];
    for (int i = 0; i < dataLength; i++)
      d[i] = data[i];
    return d;
  }
  private static final String get2DigHexString(int val)
  {
    String s = "00" + Integer.toHexString(val);
    return s.substring(s.length()-2);
  }
  public String toString()
  {
    String s = "";
    s += "[";
    s += "wt=" + wait + ",";
    s += "tm=" + (timestamp&0xffffffff) + ",";
    s += "idleTm=" + (dwIdleTime&0xffffffff) + ",";
    s += "dAddr=" + (destAddr&0xff) + ",";
    s += "dBus=" + (destBus&0xff) + ",";
    s += "sAddr=" + (srcAddr&0xff) + ",";
    s += "sBus=" + (srcBus&0xff) + ",";
    s += "pid=" + (pid&0xff) + ",";
    s += "ext=" + (extension&0xff) + ",";
    s += "cmd=0x" + get2DigHexString(command&0xff) + ",";
    s += "dataLen=" + (dataLength&0xffff) + ",";
    // The text view decodes the whole data array with the default charset, while the hex list
    // below stops at dataLength.
    s += "dataAsc=" +new String(data) +",";
    s += "dataHex = {";
    for (int i = 0; i < dataLength; i++)
    {
      s += get2DigHexString((int)data[i]&0xff);
      s += " ";
    }
    s += "}]";
    return s;
  }


  public byte[] getData() { return data; }
  public CcnUnsolicitedMsg(byte destAddr, byte destBus, byte srcAddr, byte srcBus, byte pid, byte extension, byte command, byte[] data, short dataLength)
  {
    this.destAddr = destAddr;
    this.destBus = destBus;
    this.srcAddr = srcAddr;
    this.srcBus = srcBus;
    this.pid = pid;
    this.extension = extension;
    this.command = command;
    this.data = data;
    this.dataLength = dataLength;
  }

  private boolean wait;
  private long timestamp;
  private long dwIdleTime;
  private byte destAddr;
  private byte destBus;
  private byte srcAddr;
  private byte srcBus;
  private byte pid;
  private byte extension;
  private byte command;
  private byte[] data;
  private short dataLength;
}
