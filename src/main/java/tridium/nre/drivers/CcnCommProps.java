/*
 * Holds the serial settings a CcnDriver takes in openDriverComm: port name, baud rate, receive
 * address and bus, response timeout and two acknowledgement switches. The constructor sets every
 * value once and the class only reads them afterwards.
 */
package tridium.nre.drivers;

/**
 * The CcnCommProps hold information about the communication port over 
 * which the driver will communicate with the ALC/CCN field devices.
 */
public class CcnCommProps
{
  /**
   * Encodes the port name with the platform default charset, building a new array on each call;
   * the name given to the constructor must not be null.
   */
  public byte[] getCommPortName() { return commPortName.getBytes(); }
  public long getBaudRate() { return baudRate; }
  public byte getReceiveAddress() { return receiveAddress; }
  public byte getReceiveBus() { return receiveBus; }
  public short getResponseTimeout() { return responseTimeOut; }
  public boolean getAlarmAck() { return alarmAck; }
  public boolean getBcastAck() { return bcastAck; }

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////

  public CcnCommProps(String commPortName, long baudRate, byte receiveAddress, byte receiveBus,
                      short responseTimeOut, boolean alarmAck, boolean bcastAck)
  {
    this.commPortName = commPortName;
    this.baudRate = baudRate;
    this.receiveAddress = receiveAddress;
    this.receiveBus = receiveBus;
    this.responseTimeOut = responseTimeOut;
    this.alarmAck = alarmAck;
    this.bcastAck = bcastAck;
  }

  private String commPortName;
  private long baudRate;
  private byte receiveAddress;
  private byte receiveBus;
  private short responseTimeOut;
  private boolean alarmAck;
  private boolean bcastAck;
}
