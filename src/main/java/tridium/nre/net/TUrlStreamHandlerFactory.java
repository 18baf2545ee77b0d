/*
 * Returns a handler only for https, matched without regard to case; other protocols get null,
 * which the URLStreamHandlerFactory contract treats as no custom handler so the default one is
 * used.
 */
package tridium.nre.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class TUrlStreamHandlerFactory implements URLStreamHandlerFactory
{
  public URLStreamHandler createURLStreamHandler(String protocol)
  {
    if (protocol.equalsIgnoreCase("https"))
      return new HttpsUrlStreamHandler(this);
    else
      return null;
  }
  
  
  public static class HttpsUrlStreamHandler
    extends java.net.URLStreamHandler
  {
    /**
     * The factory that created this handler.
     */
    private final TUrlStreamHandlerFactory factory;

    public URLConnection openConnection(URL u)
    {
      System.out.println("HttpsUrlStreamHandler.openConnection");
      return null;
    }

    public HttpsUrlStreamHandler(TUrlStreamHandlerFactory factory)
    {
      this.factory = factory;
    }
  }  
}
