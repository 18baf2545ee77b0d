/*
 * Holds a driver's answer to one CCN request: a status byte, a response command byte and a payload
 * whose length arrives as an unsigned byte. The constructor copies just that many bytes, so the
 * payload array always has exactly getResponseDataLength entries, from 0 to 255.
 */
package tridium.nre.drivers;

/**
 * The CcnResponseBuffer holds the response to the last request.
 * The getResponseData gets the response data bytes.
 */
public class CcnResponseBuffer
{
  /**
   * A response counts as valid only when it carries at least one payload byte.
   */
  public boolean isValidResponse() { return (responseDataLength > 0); }

  private static final String get2DigHexString(int val)
  {
    // Left-pads with zeros and keeps the last two hex digits, e.g. 5 gives "005" and then "05".
    String s = "00" + Integer.toHexString(val);
    return s.substring(s.length()-2);
  }

  public String toString()
  {
    String s = "";
    s += "[";
    // Command 0x06 shows status 00, command 0x15 with data shows the first payload byte, and
    // anything else shows ff.
    if ( responseCommand == 0x06 )
    {
      s += "stat=00,";
    }
    else if ( (responseCommand == 0x15) & (responseData.length > 0) )
    {
      s += "stat=" + get2DigHexString(responseData[0]&0xff) + ",";
    }
    else
    {
      s += "stat=ff,";
    }
    s += "cmd=0x" + get2DigHexString(responseCommand&0xff) + ",";
    s += "dataLen=" + (responseDataLength&0xffff) + ",";
    s += "dataHex = {";
    for (int i = 0; i < responseDataLength; i++)
    {
      s += get2DigHexString((int)responseData[i]&0xff);
      s += " ";
    }
    s += "}]";
    return s;
  }
  public byte getRequestStatus() { return requestStatus; }
  public byte getResponseCommand() { return responseCommand; }
  public short getResponseDataLength() { return responseDataLength; }
  public byte[] getResponseData() { return responseData; }

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////

  public CcnResponseBuffer(byte requestStatus, byte responseCommand, byte responseDataLength, byte[]
                           responseData)
  {
    this.requestStatus = requestStatus;
    this.responseCommand = responseCommand;
    // Reads the length byte as unsigned, e.g. (byte)0xC8 gives 200 rather than -56.
    this.responseDataLength = (short)(responseDataLength & 0xff);
    if (responseData == null) System.out.println("***rspData is null (java)");
    this.responseData = new byte[this.responseDataLength];
    // responseData must hold at least responseDataLength bytes; any bytes beyond that are not
    // copied.
    for (int i = 0; i < this.responseDataLength; i++)
      this.responseData[i] = responseData[i];
  }


  private byte requestStatus;
  private byte responseCommand;
  private short responseDataLength;
  private byte[] responseData;

}
