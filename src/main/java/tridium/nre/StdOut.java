/*
 * Tees System.out or System.err: the constructor installs the new instance as the chosen system
 * stream, and each write goes to the original stream and into an 8192-byte ring buffer. getBuffer
 * returns the ring oldest byte first, showing the last 8192 bytes written.
 */
package tridium.nre;

import java.io.PrintStream;

/**
 * System stdout and stderr streams
 */
public class StdOut
  extends PrintStream
{
  public static final int OUT  = 0;
  public static final int ERR  = 1;
 
  public final void flush()
  {
    out.flush();
  }
  
  public final synchronized void write(int b)
  {
    out.write(b);
    buffer[pos] = (byte)(b & 0xff);
    // pos is the next slot to fill, which is also the oldest byte once the ring has wrapped.
    pos = (pos + 1) % buffer.length;
  }

  public final synchronized void write(byte[] b)
  {
    write(b, 0, b.length);
  }
  
  public final synchronized void write(byte[] b, int off, int len)
  {
    out.write(b, off, len);
    
    // Only the final buffer.length bytes can survive, so a longer write skips ahead; e.g. len
    // 10000 gives off += 1808 and len 8192.
    if (len > buffer.length) {
      off += (len-buffer.length);
      len = buffer.length;
    }
    
    int first = Math.min(len, buffer.length-pos); // fill to end of pos
    if (first == len)
    {
      System.arraycopy(b, off, buffer, pos, first);
      pos = (pos + len) % buffer.length;
    }
    else
    {
      // Wrap case, e.g. pos 8000 and len 500: the first 192 bytes fill the end, the other 308 go
      // to the front, and pos becomes 308.
      int rest = len - first;
      System.arraycopy(b, off, buffer, pos, first);
      System.arraycopy(b, off+first, buffer, 0, rest); 
      pos = rest;
    }
  }
  
  public synchronized byte[] getBuffer()
  {
    byte[] b = new byte[buffer.length];
    // Unrotates the ring from pos; before the first wrap, the leading bytes are the array's
    // initial zeros.
    System.arraycopy(buffer, pos, b, 0, buffer.length-pos);
    System.arraycopy(buffer, 0,   b, buffer.length-pos, pos);
    return b;
  }

  public StdOut(int which)
  {
    // Any value other than OUT selects System.err.
    super( (which == OUT) ? System.out : System.err );
    if (which == OUT)
    {
      this.out = System.out;
      System.setOut(this);
    }
    else
    {
      this.out = System.err;
      System.setErr(this);
    }
  }
  
  public final PrintStream out;
  private byte[] buffer = new byte[8192];
  private int pos = 0;
}
