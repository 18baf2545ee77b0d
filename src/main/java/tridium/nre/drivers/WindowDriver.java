package tridium.nre.drivers;

import java.awt.Component;

import tridium.nre.Driver;

/**
 * WindowDriver gives access to the host's window manager.
 */
public abstract class WindowDriver extends Driver
{
  /**
   * Keep the windows whose title contains titleSub on top.
   */
  public abstract void setAlwaysOnTop(String titleSub, boolean on);

  /**
   * Bring the window whose title contains titleSub to the top.
   */
  public abstract void toTop(String titleSub);

  /**
   * Get the color of the screen pixel at x,y of the component.
   */
  public abstract int getPixel(Component comp, int x, int y);

  public WindowDriver()
  {
    super("window");
  }
}
