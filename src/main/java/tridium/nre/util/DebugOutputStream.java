/*
 * Mirrors DebugInputStream for writes: each byte is dumped in the same sixteen-per-line hex layout
 * and then written at once to the wrapped stream. This bypasses the BufferedOutputStream buffer
 * through a field that hides the superclass's. close pads and prints the last partial line, then
 * closes the wrapped stream.
 */
package tridium.nre.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DebugOutputStream extends BufferedOutputStream
{
  public OutputStream getOutputStream()
  { 
    return out;
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    // Array bytes arrive sign-extended: 0xFF becomes -1, which still dumps as "ff" because
    // hexString masks nibbles. It shows as a dot, and out.write keeps only its low eight bits.
    for (int c = 0; c < len; ++c)
      write(b[c + off]);
  }

  public void write(byte[] b) throws IOException
  { 
    write(b, 0,  b.length);
  }

  public void write(int r) throws IOException
  {
    if (col == 0)
      debugStream.print(streamName + ":" + hexString(offset,6) + ":");

    if (col%4 == 0)
      debugStream.print(" ");

    debugStream.print(hexString(r,2));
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

    out.write(r);
  }

  public void close() throws IOException
  {
    if (col > 0)
    {
      // Adds two spaces per slot from col through 16 to push a partial line's printable text past
      // the hex digits; with col 5 that is twelve pairs.
      for (; col <= 16; col++)
        debugStream.print("  ");
      debugStream.print(" ");

      debugStream.println(printable);
      debugStream.flush();
    }
    debugStream.println("");
    debugStream.println("Closing stream: " + streamName);
    out.close();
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
    for(int x=buf.length-1; x>=0; x--)
    {
      buf[x] = (byte) Integer.toHexString(v&0xf).charAt(0);
      v >>= 4;
    }
    return new String(buf);
  }

  public DebugOutputStream(String name, OutputStream out)
  {
    this(name, System.out, out);
  }

  public DebugOutputStream(String name, PrintStream debug, OutputStream out)
  {
    super(out);
    debugStream = debug;
    streamName = name;
    this.out = out;
    col = 0;
    printable = "";
    offset = 0;
    debugStream.println("Opening Stream: " + name);
  }

  private PrintStream debugStream;
  private String streamName;
  private OutputStream out;
  private int col;
  private int offset;    
  private String printable;
}
