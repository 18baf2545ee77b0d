package tridium.nre.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ChunkedOutputStream sends an HTTP body with
 * "Transfer-Encoding: chunked": the bytes are gathered into
 * chunks of at most the buffer size, each written as
 * "hex-size CRLF data CRLF".  close() ends the body with
 * "0 CRLF CRLF" but leaves the stream below open (the
 * response is read on the same socket); a second close
 * does nothing.
 */
public class ChunkedOutputStream extends OutputStream
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public ChunkedOutputStream(OutputStream out, int size)
  {
    this.out = out;
    // size must be at least 1: with an empty buffer write(int) fails and write(byte[],int,int)
    // never ends.
    this.buf = new byte[size];
  }

////////////////////////////////////////////////////////////////
// OutputStream
////////////////////////////////////////////////////////////////

  public void write(int b) throws IOException
  {
    if (count == buf.length) writeChunk();
    buf[count++] = (byte)b;
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    while (len > 0)
    {
      if (count == buf.length) writeChunk();
      // Copies up to the end of the buffer; a full buffer goes out as a chunk before more is
      // copied.
      int n = Math.min(len, buf.length - count);
      System.arraycopy(b, off, buf, count, n);
      count += n;
      off += n;
      len -= n;
    }
  }

  /**
   * Send the bytes gathered so far as a chunk.
   */
  public void flush() throws IOException
  {
    // An empty buffer sends nothing, so flushing twice adds no chunk.
    writeChunk();
    out.flush();
  }

  /**
   * Send the last chunk; the stream below stays open.
   */
  public void close() throws IOException
  {
    if (closed) return;
    // Set first so a close that fails is not attempted again.
    closed = true;
    writeChunk();
    out.write(LAST_CHUNK);
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Chunks
////////////////////////////////////////////////////////////////

  private void writeChunk() throws IOException
  {
    if (count == 0) return;  // an empty chunk would end the body
    // Size in lower-case hex: 4096 bytes gives "1000".
    out.write((Integer.toHexString(count) + "\r\n").getBytes("ISO-8859-1"));
    out.write(buf, 0, count);
    out.write(CRLF);
    count = 0;
  }

  private static final byte[] CRLF = { '\r', '\n' };
  private static final byte[] LAST_CHUNK = { '0', '\r', '\n', '\r', '\n' };

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private OutputStream out;
  private byte[] buf;
  private int count;
  private boolean closed;
}
