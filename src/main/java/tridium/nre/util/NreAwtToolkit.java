package tridium.nre.util;

/**
 * A toolkit that can be given an image cache to use.
 */
public interface NreAwtToolkit
{
  /**
   * Supplies the NreImageCache this toolkit is to use for its images.
   */
  public void setImageCache(NreImageCache imageCache);
}
