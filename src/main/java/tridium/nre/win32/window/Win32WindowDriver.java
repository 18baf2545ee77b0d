/*
 * Loads the window native library and forwards window calls to it; getPixel first shifts a
 * component-relative point.
 */
package tridium.nre.win32.window;

import java.awt.Component;
import java.awt.Point;

import tridium.nre.drivers.WindowDriver;

public class Win32WindowDriver extends WindowDriver
{

  protected void doLoad() throws Exception
  {
    loadLibrary("window");
  }

  public native void setAlwaysOnTop(String titleSub, boolean on);
  public native void toTop(String titleSub);

  public int getPixel(Component comp, int x, int y)
  {
    // convert Java coords to Windows Desktop Coords
    Component parent = comp;
    // The locations of comp and its ancestors are added, but not the topmost one's: (10,10) in
    // comp at (5,40) of a frame gives (12,28).
    while(parent.getParent() != null)
    {
      Point location = parent.getLocation();

      x += location.x;
      y += location.y;
      parent = parent.getParent();
    }
    x -= 3;
    y -= 22;
    return getPixel(x,y);
  }

  private final native int getPixel(int x, int y);
}
