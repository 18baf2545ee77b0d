/*
 * Wraps a response body stream, either capping reads at a known length or, when chunked, reading
 * through ChunkedInputStream. Once the cap is reached, or after close, reads return -1.
 */
package tridium.nre.net;

import java.io.IOException;
import java.io.InputStream;

public class HttpInputStream extends java.io.InputStream
{
  private InputStream in;
  private boolean finiteLength;
  private int maxBytes;
  private int bytesRead;
    
  public int read() throws IOException
  {
    if (finiteLength && bytesRead == maxBytes)
      return -1;

    int b = in.read();
    if (finiteLength)
      bytesRead++;
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (finiteLength && bytesRead == maxBytes)
      return -1;

    int length = len;
    if (finiteLength)
      length = Math.min(maxBytes - bytesRead, length);

    int n = in.read(b, off, length);
    if (finiteLength)
      bytesRead += n;
    return n;
  }
    
  public void close()
  {
    // Marks the stream exhausted without closing the wrapped source.
    finiteLength = true;
    bytesRead = maxBytes; 
  }

  public HttpInputStream(InputStream in)
  {
    this(in, false);
  }

  public HttpInputStream(InputStream in, int length)
  {
    this.in = in;
    this.maxBytes = length;
    this.finiteLength = length >= 0;
  }

  public HttpInputStream(InputStream in, boolean chunked)
  {
    this.finiteLength = false;
    
    if (chunked)
      this.in = new ChunkedInputStream(in);
    else
      this.in = in;
  }
}
