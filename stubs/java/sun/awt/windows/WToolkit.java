// Compile stand-in for the Sun JRE's Windows AWT toolkit
// sun.awt.windows.WToolkit, the parent of tridium.nre.win32.NiagaraSunToolkit:
// a concrete Toolkit handing every abstract method on to
// Toolkit.getDefaultToolkit().
package sun.awt.windows;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.im.InputMethodHighlight;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

/**
 * WToolkit is the Windows toolkit.
 */
public class WToolkit extends Toolkit
{
  /**
   * Empty in this stub, unlike the JRE's WToolkit, whose constructor starts its native Windows
   * toolkit thread. Here no Windows peers are made, and every method below passes its call on to
   * Toolkit.getDefaultToolkit().
   */
  public WToolkit()
  {
  }

  /**
   * The toolkit every call is handed on to.
   */
  private static Toolkit tk()
  {
    return Toolkit.getDefaultToolkit();
  }

  public Dimension getScreenSize() { return tk().getScreenSize(); }
  public int getScreenResolution() { return tk().getScreenResolution(); }
  public ColorModel getColorModel() { return tk().getColorModel(); }
  public String[] getFontList() { return tk().getFontList(); }
  public FontMetrics getFontMetrics(Font font) { return tk().getFontMetrics(font); }
  public void sync() { tk().sync(); }
  public Image getImage(String file) { return tk().getImage(file); }
  public Image getImage(URL url) { return tk().getImage(url); }
  public Image createImage(String file) { return tk().createImage(file); }
  public Image createImage(URL url) { return tk().createImage(url); }
  public boolean prepareImage(Image img, int w, int h, ImageObserver o) { return tk().prepareImage(img, w, h, o); }
  public int checkImage(Image img, int w, int h, ImageObserver o) { return tk().checkImage(img, w, h, o); }
  public Image createImage(ImageProducer producer) { return tk().createImage(producer); }
  public Image createImage(byte[] data, int off, int len) { return tk().createImage(data, off, len); }
  public PrintJob getPrintJob(Frame frame, String title, Properties props) { return tk().getPrintJob(frame, title, props); }
  public void beep() { tk().beep(); }
  public Clipboard getSystemClipboard() { return tk().getSystemClipboard(); }
  protected EventQueue getSystemEventQueueImpl() { return tk().getSystemEventQueue(); }
  public boolean isModalityTypeSupported(Dialog.ModalityType t) { return tk().isModalityTypeSupported(t); }
  public boolean isModalExclusionTypeSupported(Dialog.ModalExclusionType t) { return tk().isModalExclusionTypeSupported(t); }
  public Map mapInputMethodHighlight(InputMethodHighlight h) { return tk().mapInputMethodHighlight(h); }
}
