package tridium.nre;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowEvent;

/**
 * A main class for the Getting Started test: runs
 * win32.GettingStarted.main, prints what its window shows,
 * then closes the window as a user does.
 */
public class GettingStartedProbe
{
  public static void main(String[] args) throws Exception
  {
    tridium.nre.win32.GettingStarted.main(args);
    // Components are read on the event dispatch thread. invokeAndWait also keeps main alive until
    // the output is printed.
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
        Frame[] frames = Frame.getFrames();
        for(int i=0; i<frames.length; ++i)
        {
          Frame f = frames[i];
          System.out.println("frame=" + f.getTitle() + " showing=" + f.isShowing());
          Component[] c = f.getComponents();
          for(int j=0; j<c.length; ++j)
            if (c[j] instanceof TextArea)
              System.out.println("text<<" + ((TextArea)c[j]).getText() + ">>");
          // A closing event, as from the window's close button, so the window's own close handling
          // runs.
          f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
        }
      }
    });
  }
}
