/*
 * Implements a javax.comm serial port whose I/O, line signals and settings go to native methods,
 * after the port is opened by name in the constructor. Getters return Java copies of settings,
 * updated only after the matching native call succeeds, while the timeout and threshold setters
 * change only fields here. The two stream classes forward each call straight to the port's
 * natives; a single event listener gets events through sendEvent, filtered by the notifyOn flags,
 * and addEventListener runs the native eventLoop on a "spMon" thread.
 */
package tridium.nre.vxworks.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

final class VxWorksSerialPort
  extends SerialPort
{

  /////////////////////////////////////////////////
  // Native
  /////////////////////////////////////////////////

  private final synchronized native int open(String portName)
    throws IOException;

  private final native void nativeSetSerialPortParams(int speed, int dataBits, int stopBits, int parity)
    throws UnsupportedCommOperationException;

  private final native void nativeClose();

  private final native void writeByte(int b)
    throws IOException;

  private final native void writeArray(byte[ ] data, int offset, int length)
    throws IOException;

  private final native void drain()
    throws IOException;

  private final native int nativeavailable()
    throws IOException;

  /**
   * readByte and readArray are synchronized on the port, so concurrent reads run one at a time;
   * the write natives are not synchronized.
   */
  private final synchronized native int readByte()
    throws IOException;

  private final synchronized native int readArray(byte[ ] b, int off, int len)
    throws IOException;

  final native void eventLoop();

  final native void setflowcontrol(int control)
    throws IOException;

  public final native boolean isDTR();

  public final native void setDTR(boolean dtr);

  public final native void setRTS(boolean rts);

  private final native void setDSR(boolean on);

  public final native boolean isCTS();

  public final native boolean isDSR();

  public final native boolean isCD();

  public final native boolean isRI();

  public final native boolean isRTS();

  public final native void sendBreak(int duration);

  /////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////
  private int fd = -1;
  /**
   * These defaults, 8 data bits, no parity, one stop bit, 9600 baud and no flow control, are what
   * the getters report until a setter succeeds.
   */
  private int dataBits = DATABITS_8;
  private int flowmode = FLOWCONTROL_NONE;
  private int parity = PARITY_NONE;
  private int speed = 9600;
  private int stopBits = STOPBITS_1;
  /**
   * A timeout of 0 and a threshold of 1 each mean disabled, as the isReceive...Enabled methods
   * test.
   */
  private int timeout = 0;
  private int threshold = 1;
  /**
   * Each m flag gates one SerialPortEvent type in sendEvent; all start false, so no event reaches
   * the listener until a notifyOn method enables it.
   */
  private boolean mData = false;
  private boolean mOutput = false;
  private boolean mCTS = false;
  private boolean mDSR = false;
  private boolean mRI = false;
  private boolean mCD = false;
  private boolean mOE = false;
  private boolean mPE = false;
  private boolean mFE = false;
  private boolean mBI = false;
  private SerialPortEventListener SPEventListener;
  private Thread monitorThread;

  /////////////////////////////////////////////////
  // Public
  /////////////////////////////////////////////////

  public final void close()
  {
    // DTR and DSR are dropped before the native close, and fd is reset to -1 last so finalize does
    // not close the port again.
    setDTR(false);
    setDSR(false);
    nativeClose();

    super.close();

    fd = -1;
  }

  protected final void finalize()
  {
    // Only a positive fd triggers close, so a port never opened or already closed is skipped.
    if (fd > 0)
    {
      close();
    }
  }


  public final int getBaudRate()
  {
    return speed;
  }


  public final int getDataBits()
  {
    return dataBits;
  }

  public final int getFlowControlMode()
  {
    return flowmode;
  }

  public final int getParity()
  {

    return parity;
  }

  public final int getStopBits()
  {

    return stopBits;
  }

  public final void setSerialPortParams(int baud, int databits, int stopbits, int parity)
    throws UnsupportedCommOperationException
  {
    // The native call runs first, so if it throws UnsupportedCommOperationException the cached
    // values keep their old settings.
    nativeSetSerialPortParams(baud, databits, stopbits, parity);

    this.dataBits = databits;
    this.parity = parity;
    this.speed = baud;
    this.stopBits = stopbits;

  }

  public final void setFlowControlMode(int newmode)
  {
    try
    {
      // On IOException the trace is printed and flowmode keeps its previous value.
      setflowcontrol(newmode);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return;
    }
    flowmode = newmode;

  }

  public final void enableReceiveTimeout(int millis)
  {
    // Values from 1 to 499 throw, 500 or more are stored, and zero or negative disables the
    // timeout; so 250 throws while 0 sets timeout to 0.
    if (millis > 0)
    {
      if (millis < 500)
      {
        throw new IllegalArgumentException("Receive timeout is too small " + millis);
      }

      this.timeout = millis;
    }
    else
    {
      this.timeout = 0;
    }
  }

  public final void disableReceiveTimeout()
  {
    this.timeout = 0;
  }

  public final boolean isReceiveTimeoutEnabled()
  {
    return timeout > 0;
  }

  public final int getReceiveTimeout()
  {
    return timeout;
  }

  public final void enableReceiveThreshold(int threshold)
  {
    // Values of 1 or less are stored as 1; for example 0 becomes 1, which
    // isReceiveThresholdEnabled reports as disabled.
    if (threshold > 1)
    {
      this.threshold = threshold;
    }
    else
    {
      this.threshold = 1;
    }
  }

  public final void disableReceiveThreshold()
  {
    this.threshold = 1;
  }

  public final int getReceiveThreshold()
  {
    return threshold;
  }

  public final boolean isReceiveThresholdEnabled()
  {
    return threshold > 1;
  }

  /**
   * Framing is not supported: enabling throws, disabling does nothing, and the getters report it
   * off with byte 0.
   */
  public final void enableReceiveFraming(int i)
    throws UnsupportedCommOperationException
  {
    throw new UnsupportedCommOperationException("Not supported");
  }

  public final void disableReceiveFraming()
  {

  }

  public final boolean isReceiveFramingEnabled()
  {

    return false;
  }

  public final int getReceiveFramingByte()
  {
    return 0;
  }

  /**
   * Buffer sizes are ignored and both getters report 1.
   */
  public final void setInputBufferSize(int i)
  {

  }

  public final int getInputBufferSize()
  {
    return 1;
  }

  public final void setOutputBufferSize(int i)
  {

  }

  public final int getOutputBufferSize()
  {
    return 1;
  }

  public final void notifyOnBreakInterrupt(boolean b)
  {
    mBI = b;
  }

  public final void notifyOnCTS(boolean b)
  {
    mCTS = b;
  }

  public final void notifyOnCarrierDetect(boolean b)
  {
    mCD = b;
  }

  public final void notifyOnDSR(boolean b)
  {
    mDSR = b;
  }

  public final void notifyOnDataAvailable(boolean b)
  {
    mData = b;
  }

  public final void notifyOnFramingError(boolean b)
  {
    mFE = b;
  }

  public final void notifyOnOutputEmpty(boolean b)
  {
    mOutput = b;
  }

  public final void notifyOnOverrunError(boolean b)
  {
    mOE = b;
  }

  public final void notifyOnParityError(boolean b)
  {
    mPE = b;
  }

  public final void notifyOnRingIndicator(boolean b)
  {
    mRI = b;
  }

  final void sendEvent(int type, boolean state)
  {
    // An event type whose notify flag is false, or any type not listed, returns here without
    // building an event.
    switch (type)
    {
      case SerialPortEvent.DATA_AVAILABLE:
        if (!mData)
        {
          return;
        }
        break;
      case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
        if (!mOutput)
        {
          return;
        }
        break;
      case SerialPortEvent.CTS:
        if (!mCTS)
        {
          return;
        }
        break;
      case SerialPortEvent.DSR:
        if (!mDSR)
        {
          return;
        }
        break;
      case SerialPortEvent.RI:
        if (!mRI)
        {
          return;
        }
        break;
      case SerialPortEvent.CD:
        if (!mCD)
        {
          return;
        }
        break;
      case SerialPortEvent.OE:
        if (!mOE)
        {
          return;
        }
        break;
      case SerialPortEvent.PE:
        if (!mPE)
        {
          return;
        }
        break;
      case SerialPortEvent.FE:
        if (!mFE)
        {
          return;
        }
        break;
      case SerialPortEvent.BI:
        if (!mBI)
        {
          return;
        }
        break;
      default:
        return;
    }

    // The old value is the negation of the new state, so a CTS change with state true is reported
    // as false to true.
    SerialPortEvent event = new SerialPortEvent(this, type, !state, state);
    // The listener is read once into a local, so a concurrent removeEventListener cannot null it
    // between the check and the call.
    SerialPortEventListener listener = SPEventListener;

    if (listener != null)
    {
      listener.serialEvent(event);
    }

  }

  public final void addEventListener(SerialPortEventListener listener)
    throws TooManyListenersException
  {
    // Only one listener is allowed; a second call throws before any second monitor thread is
    // started.
    if (SPEventListener != null)
    {
      throw new TooManyListenersException();
    }

    SPEventListener = listener;

    // Each successful add starts a new spMon thread that runs the native eventLoop.
    monitorThread = new Thread(null, null, "spMon")
    {
      public final void run()
      {
        eventLoop();
      }
    };
    monitorThread.start();
  }

  public final void removeEventListener()
  {
    // The listener is cleared before the thread is interrupted, so events raised in between are
    // dropped by sendEvent's null check.
    SPEventListener = null;

    if (monitorThread != null)
    {
      monitorThread.interrupt();
      monitorThread = null;
    }
  }

  /**
   * Return the OutputStream object associated with this SerialPort.
   *
   * @return    The OutputStream associated with this SerialPort.
   */

  public final OutputStream getOutputStream()
  {
    return out;
  }

  /**
   * Return the InputStream object associated with this SerialPort.
   *
   * @return    The InputStream associated with this SerialPort.
   */

  public final InputStream getInputStream()
  {
    return in;
  }


  public VxWorksSerialPort(String port)
    throws IOException
  {
    // The streams are created before open, and if open throws, the IOException leaves the
    // constructor, so no port object is returned.
    out = new wSOutputStream(this);
    in = new wSInputStream(this);
    fd = open(port);
  }


  /////////////////////////////////////////////////
  // Stream Classes
  /////////////////////////////////////////////////

  static class wSOutputStream
    extends OutputStream
  {

    private final VxWorksSerialPort port;

    public void write(int b)
      throws IOException
    {
      port.writeByte(b);
    }

    public void write(byte[ ] b)
      throws IOException
    {
      port.writeArray(b, 0, b.length);
    }

    public void write(byte[ ] b, int off, int len)
      throws IOException
    {
      port.writeArray(b, off, len);
    }

    public void flush()
      throws IOException
    {
      // Flush is handed to the native drain; nothing is buffered on the Java side here.
      port.drain();
    }

    wSOutputStream(VxWorksSerialPort p)
    {
      port = p;
    }
  }


  static class wSInputStream
    extends InputStream
  {
    private final VxWorksSerialPort port;

    public int read()
      throws IOException
    {
      // Results, counts and end-of-stream values alike, come straight from the native reads.
      return port.readByte();
    }

    public int read(byte[ ] b)
      throws IOException
    {
      return port.readArray(b, 0, b.length);
    }

    public int read(byte[ ] b, int off, int len)
      throws IOException
    {
      return port.readArray(b, off, len);
    }

    public int available()
      throws IOException
    {
      return port.nativeavailable();
    }

    wSInputStream(VxWorksSerialPort p)
    {
      port = p;
    }

  }

  /**
   * Both streams are created once per port and returned by every getOutputStream and
   * getInputStream call.
   */
  private final wSOutputStream out;
  private final wSInputStream in;
}
