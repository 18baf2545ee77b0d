package tridium.nre.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ChunkedInputStream decodes an HTTP body sent with
 * "Transfer-Encoding: chunked".  At the end it reads the
 * last chunk, the trailers and the final CRLF, so the
 * stream below is left at the start of the next response;
 * it never closes that stream (the socket is reused).
 */
public class ChunkedInputStream extends InputStream
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public ChunkedInputStream(InputStream in)
  {
    this.in = in;
  }

////////////////////////////////////////////////////////////////
// InputStream
////////////////////////////////////////////////////////////////

  public int read() throws IOException
  {
    // nextChunk leaves remaining above 0 unless the body has ended.
    if (!nextChunk()) return -1;
    int b = in.read();
    // End of stream inside a chunk is an error, not end of body, since the size line promised more
    // bytes.
    if (b < 0) throw new EOFException("Chunked body cut short");
    remaining--;
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0) return 0;
    if (!nextChunk()) return -1;
    // Never reads past the current chunk, so its CRLF and the next size line stay unread.
    int n = in.read(b, off, Math.min(len, remaining));
    if (n < 0) throw new EOFException("Chunked body cut short");
    remaining -= n;
    return n;
  }

  public int available() throws IOException
  {
    // 0 at a chunk boundary even if the next chunk has already arrived.
    return Math.min(remaining, in.available());
  }

////////////////////////////////////////////////////////////////
// Chunks
////////////////////////////////////////////////////////////////

  /**
   * Make sure the current chunk has bytes left, reading the
   * next chunk's size line when it has none.  Return false
   * at the end of the body, after the trailers.
   */
  private boolean nextChunk() throws IOException
  {
    if (remaining > 0) return true;
    if (done) return false;

    // the CRLF after the data of the chunk before
    if (started && readLine().length() > 0)
      throw new IOException("Missing CRLF after chunk");
    // The first size line has no CRLF before it.
    started = true;

    // "hex-size[;extensions]"
    String line = readLine();
    int semi = line.indexOf(';');
    if (semi >= 0) line = line.substring(0, semi);
    int size = -1;
    // Hex: "1a" is 26; bad digits or a size beyond Integer.MAX_VALUE leave -1, and negative sizes
    // are refused too.
    try { size = Integer.parseInt(line.trim(), 16); }
    catch (NumberFormatException e) {}
    if (size < 0) throw new IOException("Invalid chunk size: " + line);
    remaining = size;
    if (remaining > 0) return true;

    // last chunk: skip the trailers up to the empty line
    while (readLine().length() > 0);
    // From here on every read returns -1 without touching the stream below.
    done = true;
    return false;
  }

  /**
   * Read one line without its CRLF.
   */
  private String readLine() throws IOException
  {
    StringBuffer s = new StringBuffer();
    for (int b = in.read(); b != '\n'; b = in.read())
    {
      if (b < 0) throw new EOFException("Chunked body cut short");
      // A CR is dropped wherever it is and only LF ends a line; each byte becomes one char.
      if (b != '\r') s.append((char)b);
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private InputStream in;
  private int remaining;     // bytes left in the current chunk
  private boolean started;   // a chunk size line has been read
  private boolean done;      // the last chunk and trailers are read
}
