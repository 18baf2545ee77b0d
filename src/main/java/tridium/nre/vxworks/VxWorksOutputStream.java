/*
 * Buffers output in a 128-byte array and passes it to native nwrite on overflow or flush; writes
 * of 128 bytes or more first flush the buffer and then go straight to nwrite, and the constructor
 * calls native open first.
 */
package tridium.nre.vxworks;

import java.io.IOException;
import java.io.OutputStream;

public class VxWorksOutputStream
  extends OutputStream
{
  private byte[ ] buf = new byte[128];
  private int count = 0;

  public synchronized void write(int b)
    throws IOException
  {
    if (count >= buf.length)
      flushBuffer();

    buf[count++] = (byte)b;
  }

  public synchronized void write(byte[ ] b, int off, int len)
  {
    if (len >= buf.length)
    {
      flushBuffer();
      nwrite(b, off, len);
      return;
    }

    // With count 100 and len 40, only 28 bytes remain, so the buffer is flushed before the copy.
    if (len > buf.length - count)
      flushBuffer();

    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  public synchronized void flush()
  {
    flushBuffer();
  }
  public native void close();

  private final void flushBuffer()
  {
    if (count > 0)
    {
      nwrite(buf, 0, count);
      count = 0;
    }
  }

  private final native void open();
  private final native void nwrite(byte[ ] b, int off, int len);

  public VxWorksOutputStream()
  {
    open();
  }


}
