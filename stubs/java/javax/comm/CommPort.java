/*
 * Stand-in for javax.comm.CommPort (Java Communications API), which
 * no registry serves: written from its callers in tridium.nre.
 */
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * CommPort is an open port, owned through the
 * CommPortIdentifier that opened it until close().
 */
public abstract class CommPort
{
  /**
   * Port name.
   */
  protected String name;

  /**
   * Close the port and give up its ownership.
   */
  public void close()
  {
    CommPortIdentifier id = portId;
    portId = null;
    if (id != null) id.release(this);
  }

  public abstract InputStream getInputStream();
  public abstract OutputStream getOutputStream();

  public abstract void enableReceiveThreshold(int threshold);
  public abstract void disableReceiveThreshold();
  public abstract boolean isReceiveThresholdEnabled();
  public abstract int getReceiveThreshold();

  public abstract void enableReceiveTimeout(int timeout);
  public abstract void disableReceiveTimeout();
  public abstract boolean isReceiveTimeoutEnabled();
  public abstract int getReceiveTimeout();

  public abstract void enableReceiveFraming(int framingByte) throws UnsupportedCommOperationException;
  public abstract void disableReceiveFraming();
  public abstract boolean isReceiveFramingEnabled();
  public abstract int getReceiveFramingByte();

  public abstract void setInputBufferSize(int size);
  public abstract int getInputBufferSize();
  public abstract void setOutputBufferSize(int size);
  public abstract int getOutputBufferSize();

  /** The identifier that owns this port while open. */
  CommPortIdentifier portId;
}
