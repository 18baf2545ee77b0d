package tridium.nre.util;

import java.awt.Image;
import java.net.URL;

/**
 * This is the image cache for the run time.
 */
public interface NreImageCache
{
  /**
   * Entries are keyed by URL, matching what putImage stored under it.
   */
  public Image getImage(URL url);
  
  public void putImage(URL url, Image image);
  
  public void clear();
}
