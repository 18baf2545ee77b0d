package tridium.nre.qnx;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream implementation for QNX, buffering writes
 * before handing them to the native stream.
 * 
 * see java.io.OutputStream
 */
public class QnxOutputStream 
  extends OutputStream
{
  /**
   * Write an int byte of data.
   */
  public synchronized void write(int b)
    throws IOException
  {
    // Flushing only when full keeps bytes in order; single bytes reach the native stream in
    // batches of 128.
    if (count >= buf.length) flushBuffer();
    buf[count++] = (byte) b;
  }

  /**
   * Write n bytes of data
   */
  public synchronized void write(byte[] b, int off, int len)
  {
    // Short write - copy to local bufer
    //
    if (len < buf.length)
    {
      // check to see if we can append to this buffer
      if (len > buf.length -count) flushBuffer();
      // After a flush count is 0 and len is under 128, so the copy always fits; e.g. count 100,
      // len 40 first flushes the 100 bytes.
      System.arraycopy(b, off, buf, count, len);
      count += len; 
      return;
    }
    
    // flush existing buffer then write out large chunks directly
    flushBuffer();
    // Writes of 128 bytes or more skip the buffer; the flush above keeps earlier buffered bytes
    // ahead of them.
    nwrite(b, off, len);
  }                 

  /**
   * Flush the current buffer.
   */
  public synchronized void flush() 
  {
    flushBuffer();
  }  

  /**
   * Callers hold the stream lock; an empty buffer causes no native write.
   */
  private final void flushBuffer()
  {
    if (count > 0) 
    { 
      nwrite(buf, 0, count);  
      count = 0; 
    }
  }  

///////////////////////////////////
// Native Methods
///////////////////////////////////
  
  /**
   * Opens the native stream.
   */
  private final native void open();

  private final native void nwrite(byte[] b, int off, int len);

  /**
   * Closes the native stream.
   */
  public native void close();
  
/////////////////////////////////
// Data Members
/////////////////////////////////
  
  private byte[] buf = new byte[128];
  private int count;

////////////////////////////////////////
// Construction
////////////////////////////////////////
 
  /**
   * Open the native stream.
   */
  public QnxOutputStream()
  {
    super();
    open();
  }
}
