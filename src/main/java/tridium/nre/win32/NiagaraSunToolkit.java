/*
 * An AWT toolkit for the Sun Windows VM that works like the JView toolkit. Images for http and
 * file URLs are read from the Nre repository matching the URL and kept in an optional cache. Other
 * protocols fall back to the inherited WToolkit lookup.
 */
package tridium.nre.win32;

import java.awt.Image;
import java.net.URL;

import sun.awt.windows.WToolkit;

import tridium.nre.Nre;
import tridium.nre.ResourceAndContent;
import tridium.nre.util.NreAwtToolkit;
import tridium.nre.util.NreImageCache;

/**
 * NiagaraSunToolkit.
 *
 */
public class NiagaraSunToolkit extends WToolkit implements NreAwtToolkit
{

  /**
   * Get the image associated with a URL.
   */
  public Image getImage(URL url)
  {
    if (url == null) return null;

    String protocol = url.getProtocol().toLowerCase();
    // The protocol is compared in lower case, so mixed-case schemes still match.
    if (protocol.equals("http") || protocol.equals("file"))
    {
      Image image = null;
      if (imageCache != null)
        image = imageCache.getImage(url);
      if (image != null) return image;
      try
      {
        ResourceAndContent rc = Nre.repository(url).getResourceAndContent(url.getFile());
        // A missing resource or any load exception yields null, and the cache is left untouched.
        if (!rc.getResource().exists()) return null;
        image = createImage(rc.readContent());
      }
      catch(Exception e) { return null; }
      // Only successful repository loads are cached; a cache hit above returns before the
      // repository is consulted.
      if (imageCache != null)
        imageCache.putImage(url, image);
      return image;
    }
    else
    {
      return super.getImage(url);
    }
  }

  /**
   * Set the image cache.
   */
  public void setImageCache(NreImageCache c)
  {
    imageCache = c;
  }

  /**
   * Image cache.
   */
  private NreImageCache imageCache;

}
