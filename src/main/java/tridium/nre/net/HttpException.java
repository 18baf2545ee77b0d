/*
 * An IOException raised when an HTTP response's status code differs from the expected one,
 * recording both codes. fromConnection builds one from a connection, using the response body as
 * the message when one can be read, otherwise a message naming the status and its reason phrase.
 */
package tridium.nre.net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class HttpException extends IOException
{
  /**
   * Both codes stay -1 when built from a plain message.
   */
  private int expectedStatusCode = -1;
  private int statusCode = -1;
  
  /**
   * Reads exactly getContentLength() bytes in 4096-byte blocks; a short stream raises
   * EOFException, and any failure falls back to the status argument instead of the connection's
   * code.
   */
  public static HttpException fromConnection(int expectedSC, int status, HttpConnection c)
  {
    try
    {
      int len = c.getContentLength();
      if (len <= 0)
        return new HttpException(expectedSC, c.getStatusCode());
        
      InputStream in = c.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
      byte[] buf = new byte[4096];
      int remaining = len;
      while (remaining > 0)
      {
        int n = in.read(buf, 0, Math.min(buf.length, remaining));
        if (n < 0)
          throw new EOFException();
        out.write(buf, 0, n);
        remaining -= n;
      }
      // Bytes decode with the platform default charset.
      return new HttpException(expectedSC, c.getStatusCode(), new String(out.toByteArray()));
    }
    catch (Exception e)
    {
      return new HttpException(expectedSC, status);
    }
  }

  public int getExpectedStatusCode() 
  { 
    return expectedStatusCode; 
  }
  
  public int getStatusCode() 
  { 
    return statusCode; 
  }


  private static final String formatMessage(int statusCode)
  {
    String s = "Invalid status code: " + statusCode;
    String rp = HttpConst.getReasonPhrase(statusCode);
    if (rp != null)
      s += " (" + rp + ")";
    return s;
  }

  public HttpException(String message)
  {
    super(message);
  }

  public HttpException(int expectedStatusCode, int statusCode)
  {
    this(expectedStatusCode, statusCode, formatMessage(statusCode));
  }

  public HttpException(int expectedStatusCode, int statusCode, String message)
  {
    super(message);
    
    this.expectedStatusCode = expectedStatusCode;
    this.statusCode = statusCode;
  }
}
