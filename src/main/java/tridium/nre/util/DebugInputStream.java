/*
 * Wraps an input stream and echoes every byte read through it as a hex dump on a PrintStream,
 * sixteen bytes per line with an offset prefix and a printable-character column. Reads go straight
 * to the wrapped stream through a private field that hides the superclass's, so the
 * BufferedInputStream buffer is not used. The block reads are built on the single-byte read, so
 * each byte is dumped once.
 */
package tridium.nre.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class DebugInputStream extends BufferedInputStream
{
 public InputStream getInputStream()
 { 
   return in;
 }

 public int read(byte[] b, int off, int len) throws IOException
 {
  int ret = 0; 
  int c = 0;
  // Keeps reading while fewer than len bytes are read and EOF is not hit; after the first byte it
  // also requires available() > 0. For example, len 10 with 3 bytes ready returns 3, and EOF
  // before any byte returns -1.
  for(ret = 0; ret < len && (ret == 0 || in.available() > 0) && (c = read()) != -1; b[ret + off] =  (byte) c, ++ret);
  return ret == 0 && len > 0 ? -1 : ret;
 }

 public int read(byte[] b) throws IOException
 { 
  return read(b, 0,  b.length);
 }

  public int read() throws IOException
  {
    int r = in.read();
    if (r != -1)
    {
      if (col == 0)
        debugStream.print(streamName + ":" + hexString(offset,6) + ":");

      if (col%4 == 0)
        debugStream.print(" ");

      debugStream.print(hexString(r,2));
      // Bytes 32 to 127 appear as themselves, all others as a dot.
      if (r > 31 && r < 128)
        printable = printable + (char)r;
      else
        printable = printable + ".";

      offset ++;
      col++;

      if(col == 16)
      {
        col = 0;
        debugStream.print("  " + printable);
        debugStream.println("");
        printable = "";
      }
      debugStream.flush();
    }

    return r;
  }

  public void close() throws IOException
  {    
    if (col > 0)
    {
        for (; col <= 16; col++)
     debugStream.print("  ");
        debugStream.print(" ");

        debugStream.println(printable);

        debugStream.flush();
    }
    debugStream.println("");
    debugStream.println("Closing stream: " + streamName);
    in.close();
  }

  /**
   * Generate the hexadecimal representation of <code>val</code>.
   * The hex representation is zero padded to the left.
   *
   * @param val The value to represent in hex
   * @param len The length of the returned string
   *
   * @return The hex representation of <code>val</code>
   */
  private final String hexString(int val, int len)
  {
    if(len < 1)
      return "";

    byte[] buf = new byte[len];
    int v = val;
    // Fills from the right with one lowercase hex digit per nibble, so hexString(26,6) gives
    // "00001a" and bits beyond len digits are dropped.
    for(int x=buf.length-1; x>=0; x--)
    {
      buf[x] = (byte) Integer.toHexString(v&0xf).charAt(0);
      v >>= 4;
    }
    return new String(buf);
  }

  public DebugInputStream(String name, InputStream in)
  {
    this(name, System.out, in);
  }

  public DebugInputStream(String name, PrintStream debug, InputStream in)
  {
    super(in);
    debugStream = debug;
    streamName = name;
    this.in = in;
    col = 0;
    printable = "";
    offset = 0;
    debugStream.println("Opening Stream: " + name);
  }

  private PrintStream debugStream;
  private String streamName;
  private InputStream in;
  private int col;
  private int offset;    
  private String printable;
}
