/*
 * Abstract driver registered as mstp. doOpen takes the port, baud rate, master and frame limits,
 * node address, network port and a listener, and returns an int handle. Every other method takes
 * that handle to choose the open port. The setters change those settings after opening.
 */
package tridium.nre.drivers;

import tridium.nre.Driver;

/**
 * MSTP Driver
 */
public abstract class MstpDriver extends Driver
{
  public abstract int doOpen(String commPort, int baudRate, int maxMaster, int maxInfoFrames,
                             int nodeAddr, int networkPort, MstpListener listener) throws Exception;
  public abstract void doClose(int handle) throws Exception;
  public abstract void setCommPort(int handle, String commPort);
  public abstract void setBaudRate(int handle, int baudRate);
  public abstract void setMaxMaster(int handle, int maxMaster);
  public abstract void setMaxInfoFrames(int handle, int maxInfoFrames);
  public abstract void setAddress(int handle, int nodeAddr);

  public abstract void sendFrame(int handle, byte destAddr, byte[] data, boolean dataExpectingReply) throws Exception;

  /** Get node addr switch setting */
  public abstract int getAddress(int handle) throws Exception;

  // constructor
  public MstpDriver()
  {
    super("mstp");
  }
}
