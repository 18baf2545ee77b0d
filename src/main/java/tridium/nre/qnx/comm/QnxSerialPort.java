/*
 * Implements the javax.comm serial port over a native QNX serial device. The constructor builds
 * the two stream wrappers and opens the device, keeping its descriptor in fd; stream reads and
 * writes go straight to native methods with no Java buffering, and flush drains. Line parameters
 * and flow control are sent to native code first and cached only when that succeeds, so the
 * getters report the last accepted values. addEventListener starts a monitor thread running the
 * native eventLoop, and sendEvent filters each event type through its notifyOn flag before passing
 * it to the single listener.
 */
package tridium.nre.qnx.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPort;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * QnxSerialPort implements the javax.comm.SerialPort using the QNX
 * serial device (native) interface.
 */
final class QnxSerialPort extends SerialPort
{
   
///////////////////////////////////////////////
// Private Native Methods
///////////////////////////////////////////////

  /**
   * Opens the named device and returns its file descriptor.
   */  
  private final synchronized native int open(String osname) throws IOException;
  
  /** 
   * Sets baudrate, databits, stopbits, and parity.
   */  
  private final native void nativeSetSerialPortParams(int baud, int db, int sb, int p)
                                            throws UnsupportedCommOperationException;

  /** 
   * Close the Serial port.
   */  
  private final native void nativeClose();
  
  /** 
   * Write an 8 bit byte to the serial port.
   */  
  private final native void writeByte(int b) throws IOException;
  
  /** 
   * Write a byte array to the serial port.
   */  
  private final native void writeArray(byte[]  b, int off, int len) throws IOException;
  
  /** 
   * Drain the output stream.
   */  
  private final native void drain() throws IOException;
  
  /** 
   * How many bytes are available?
   */  
  private final native int nativeavailable() throws IOException;
  
  /** 
   * Read a single byte from the serial port.
   */  
  private final synchronized native int readByte() throws IOException;
  
  /** 
   * Read a byte array from the serial port.
   */  
  private final synchronized native int readArray(byte[] b, int off, int len) throws IOException;
  
  /** 
   * Run by the monitor thread; monitors a native event queue.
   */  
  final native void eventLoop();
    
  /** 
   * Sets the flow control mode (javax.comm FLOWCONTROL_* value).
   */  
  final native void setflowcontrol(int i) throws IOException;
    
///////////////////////////////////////////////
// Public Native Methods
///////////////////////////////////////////////
  
  public final native boolean isDTR();

  /** 
   * Enable/disable DTR
   */  
  public final native void setDTR(boolean dtr);

  /** 
   * Enable/disable RTS
   */  
  public final native void setRTS(boolean rts);

  /**
   * Private, unlike the other line controls; close uses it to drop DSR.
   */
  private final native void setDSR(boolean dsr);

  public final native boolean isCTS();

  public final native boolean isDSR();

  public final native boolean isCD();

  public final native boolean isRI();

  public final native boolean isRTS();

  public final native void sendBreak(int millis);
    
///////////////////////////////////////////////    
// Methods without Headers
///////////////////////////////////////////////
    
  /** 
   * Close the serial port.
   */  
  public final void close()
  {        
    // Drops DTR and DSR before the native close, then the base close runs, and finally fd is set
    // to -1 so finalize does not close the port again.
    setDTR(false);
    setDSR(false);            
    nativeClose();
    super.close();
    fd = -1;
  }
  
  /** 
   * Close the port if it is still open.
   */  
  protected final void finalize()
  {
    // After close fd is -1, so only a port that was opened and never closed is closed here.
    if(fd > 0) close();
  }

/////////////////////////////////////////////////////////////
//  SerialPort Interface Implementation
/////////////////////////////////////////////////////////////

  public final int getBaudRate()
  {
    // Stays 9600 until setSerialPortParams succeeds.
    return speed;
  }

  public final int getDataBits()
  {
    return databits;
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
    return stopbits;
  }
    
  /** 
   * Sets baudrate, databits, stopbits and parity together.
   */  
  public final void setSerialPortParams(int b, int d, int s, int p)
                                            throws UnsupportedCommOperationException
  {
    // The native call runs first; if it throws, the cached fields keep their old values and the
    // getters never report a rejected setting.
    nativeSetSerialPortParams(b, d, s, p);  // bubble up
    speed = b; databits = d; stopbits = s; parity = p;
  }

/////////////////////////////////////
// FlowControl
/////////////////////////////////////

  public final void setFlowControlMode(int m)
  {
    // An IOException is only printed and the mode stays unchanged; the caller receives no error.
    try
    {
      setflowcontrol(m);
    }
    catch(IOException e)
    {
      e.printStackTrace();
      return;
    }         
    // Reached only after the native call succeeded.
    flowmode = m;
  }

////////////////////////////////////
// ReceiveTimeout
////////////////////////////////////

  /*
   * Implementing the enable/disable/is/get quartet for the receive timeout.
   *
   * @param milliseconds
   */
  public final void enableReceiveTimeout(int t)
  {
    // Positive values under 500 throw, while zero or negative values disable the timeout: 250
    // throws, 500 is kept, -5 becomes 0.
    if(t > 0) {
      if(t < 500) throw new IllegalArgumentException("Receive timeout is too small " +t);
      else timeout = t;
    }
    else
    {
      timeout = 0;
    }
  }

  public final void disableReceiveTimeout()
  {
    timeout = 0;
  }

  public final boolean isReceiveTimeoutEnabled()
  {
    // Enabled means a positive timeout, so disable and a non-positive enable read the same.
    return (timeout > 0);
  }

  public final int getReceiveTimeout()
  {
    return timeout;
  }

///////////////////////////////////
// Receive Threshold
///////////////////////////////////

  /**
   * Set the Receive Threshhold.
   *
   * @param number of bytes
   */
  public final void enableReceiveThreshold(int t)
  {
    // Clamped to at least 1, and 1 counts as disabled: 0 becomes 1, 10 stays 10, and enabling with
    // 1 leaves isReceiveThresholdEnabled false.
    if(t > 1)
        threshold = t;
    else
        threshold = 1;
  }

  /**
   * disable the receive threshold
   */
  public final void disableReceiveThreshold()
  {
    threshold = 1;
  }

  public final int getReceiveThreshold()
  {
    return threshold;
  }

  public final boolean isReceiveThresholdEnabled()
  {
    return (threshold > 1);
  }

//////////////////////////////////////////////
// Receive Framing
//////////////////////////////////////////////

  /**
   * enable the receive framing
   */
  public final void enableReceiveFraming(int t)
                          throws UnsupportedCommOperationException
  {
    // Framing is not supported; disabling it does nothing and the getters report it off with byte
    // 0.
    throw new UnsupportedCommOperationException("Not supported");
  }

  /**
   * disable the receive framing
   */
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
   * Set the buffer sizes
   */
  public final void setInputBufferSize(int i)
  {
  }

  public final int getInputBufferSize()
  {
    // Reports 1 whatever was passed to setInputBufferSize, which ignores its argument; the output
    // size works the same way.
    return 1;
  }

  public final void setOutputBufferSize(int i)
  {
  }

  public final int getOutputBufferSize()
  {
    return 1;
  }

////////////////////////////////////////////
// Notification Flags
////////////////////////////////////////////

  public final void notifyOnBreakInterrupt(boolean m)
  {
    // Each notifyOn flag starts false and is read by sendEvent, so no event of a type reaches the
    // listener until its flag is set.
    this.mBI = m;
  }

  public final void notifyOnCTS(boolean m)
  {
    this.mCTS = m;
  }

  public final void notifyOnCarrierDetect(boolean m)
  {
    this.mCD = m;
  }

  public final void notifyOnDSR(boolean m)
  {
    this.mDSR = m;
  }

  public final void notifyOnDataAvailable(boolean m)
  {
    this.mData = m;
  }

  public final void notifyOnFramingError(boolean m)
  {
    this.mFE = m;
  }

  public final void notifyOnOutputEmpty(boolean m)
  {
    this.mOutput = m;
  }

  public final void notifyOnOverrunError(boolean m)
  {
    this.mOE = m;
  }

  public final void notifyOnParityError(boolean m)
  {
    this.mPE = m;
  }

  public final void notifyOnRingIndicator(boolean m)
  {
    this.mRI = m;
  }

  /**
   * Fire event performs a demuxing operation on the Java listener side
   *
   */
  final void sendEvent(int type, boolean state)
  {
    // Any type whose flag is off returns here without building an event.
    switch( type ) {

        case(SerialPortEvent.DATA_AVAILABLE):
                if(!mData) return;
                break;

        case(SerialPortEvent.OUTPUT_BUFFER_EMPTY):
                if(!mOutput) return;
                break;

        case(SerialPortEvent.CTS):
          if(!mCTS) return;
          break;

        case(SerialPortEvent.DSR):
          if(!mDSR) return;
          break;

        case(SerialPortEvent.RI):
          if(!mRI) return;
          break;

        case(SerialPortEvent.CD):
          if(!mCD) return;
          break;

        case(SerialPortEvent.OE):
          if(!mOE) return;
          break;

        case(SerialPortEvent.PE):
          if(!mPE) return;
          break;

        case(SerialPortEvent.FE):
          if(!mFE) return;
          break;

        case(SerialPortEvent.BI):
          if(!mBI) return;
          break;

        default:
          // Types outside the ten listed are always dropped.
          return;
    } 

    // The old value is taken as the opposite of the new state, so a state of true reports a change
    // from false to true.
    SerialPortEvent e = new SerialPortEvent(this, type, !state, state);
    // Read once into a local, so a removeEventListener running between the null check and the call
    // cannot make it null.
    SerialPortEventListener l = SPEventListener;
    if(l != null) l.serialEvent(e);
  }

  public final void addEventListener( SerialPortEventListener l )
                             throws TooManyListenersException
  {
    // Only one listener is allowed; a second add throws until removeEventListener clears the
    // first.
    if(SPEventListener != null) throw new TooManyListenersException();
    SPEventListener = l;
    // Each successful add starts a new monitor thread whose run is the native eventLoop.
    monitorThread = new Thread(null, null, "spMon") {  public final void run() { eventLoop(); }};
    monitorThread.start();
  }

  public final void removeEventListener()
  {
    // The listener is cleared before the thread is interrupted, so any event sent during shutdown
    // finds no listener.
    SPEventListener = null;
    if(monitorThread != null)
    {
      monitorThread.interrupt();
      monitorThread = null;      
    }
  }

  public final OutputStream getOutputStream()
  {
    // Returns the same stream object on every call; it is created once in the constructor.
    return out;
  }

  public final InputStream getInputStream()
  {
    return in;
  }

  /**
   * Open the com port specified i.e. /dev/ser1.
   * @param name /dev/name
   */
  public QnxSerialPort(String name)
          throws IOException
  {
    super();
    // The streams exist before the device is opened; if open throws, fd keeps -1 and finalize on
    // the half-built object does nothing.
    out = new wSOutputStream(this);
    in = new wSInputStream(this);
    fd = open(name);
    // The name is stored only after open has succeeded.
    this.name=name;
  }

/////////////////////////////////
// Private Streams
// (Following FileInput/Outputs)
/////////////////////////////////

  static class wSOutputStream extends OutputStream
  {
    /**
     * Every stream operation delegates to this port's native methods.
     */
    private final QnxSerialPort port;

    public void write(int b) throws IOException
    {
      port.writeByte(b);
    }

    public void write(byte[] b) throws IOException
    {
      // Writes the whole array from offset 0.
      port.writeArray(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      port.writeArray(b, off, len);
    }

    public void flush() throws IOException
    {
      // Flush waits for output to drain instead of emptying a Java buffer.
      port.drain();
    }

    wSOutputStream(QnxSerialPort _port)
    {
      this.port = _port;
    }
  }

  static class wSInputStream extends InputStream
  {
    private final QnxSerialPort port;

    public int read() throws IOException
    {
      return port.readByte();
    }

    public int read(byte[] b) throws IOException
    {
      return port.readArray(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      return port.readArray(b, off, len);
    }

    public int available() throws IOException
    {
      // The count comes straight from the device.
      return port.nativeavailable();
    }

    wSInputStream(QnxSerialPort _port)
    {
      this.port = _port;
    }
  }

//////////////////////////////////////////////////////////////////////////////////////
// Data Members
//////////////////////////////////////////////////////////////////////////////////////

  private final wSOutputStream out;
  private final wSInputStream in;
  /**
   * Holds -1 until open succeeds and again after close; finalize tests it to decide whether to
   * close.
   */
  private int fd = -1; // file descriptor assigned after open
  /**
   * These defaults are what the getters report before any set call; the constructor does not send
   * them to the device.
   */
  private int databits = DATABITS_8;
  private int flowmode = FLOWCONTROL_NONE; // no flowctrl
  private int parity = SerialPort.PARITY_NONE;
  private int speed = 9600;
  private int stopbits = SerialPort.STOPBITS_1;
  /**
   * Zero means no receive timeout, and any kept value is at least 500.
   */
  private int timeout = 0;
  /**
   * One means no threshold; enableReceiveThreshold never stores less.
   */
  private int threshold = 1;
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
  /**
   * Single listener; null when none is registered, which sendEvent checks before delivering.
   */
  private SerialPortEventListener SPEventListener;
  /**
   * Null when no listener is registered; replaced by each addEventListener and interrupted by
   * removeEventListener.
   */
  private Thread monitorThread;
}
