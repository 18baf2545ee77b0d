/*
 * Shows the boot repository's readme text in a read-only, monospaced AWT window centered on the
 * screen. main builds the frame and text area, then loadTextArea reads the resource line by line
 * into the area. Closing the window ends the whole VM.
 */
package tridium.nre.win32;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import tridium.nre.Nre;
import tridium.nre.ResourceAndContent;

public class GettingStarted
{

  public static void loadTextArea(TextArea ta)
  {
    try
    {
      String sourceName = "/tridium/docs/readme.txt";

      ResourceAndContent rc = Nre.getBootRepository().getResourceAndContent(sourceName);
      // A missing resource is thrown as an exception so that the catch below shows the same error
      // text as any read failure.
      if ( !rc.getResource().exists())
      {
        throw new Exception("Cannot find resource: " + sourceName);
      }

      BufferedReader r = new BufferedReader(new InputStreamReader(rc.getInputStream()));

      StringBuffer buf = new StringBuffer(1024);
      String line;
      while ((line = r.readLine()) != null)
      {
        // readLine strips line terminators, so each line gets a '\n' back; CRLF input ends up as
        // plain LF in the area.
        buf.append(line).append('\n');
      }
      r.close();

      ta.setText(buf.toString());
    }
    catch (Exception e)
    {
      // Any failure replaces the whole text with this message plus the exception's message.
      ta.setText("Could not load readme.txt\n" + e.getMessage());
    }
  }

  /**
   * Main entry point.
   */
  public static void main(String args[])
  {

    Frame frame = new Frame("Getting Started");

    frame.addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent we) {
        // Exits the VM because this window is the program's only UI.
        System.exit(0);
      }
    });

    TextArea ta = new TextArea();
    ta.setEditable(false);
    ta.setFont(new Font("Monospaced", Font.PLAIN, 14));
    loadTextArea(ta);

    frame.setLayout(new BorderLayout());
    frame.add(ta, BorderLayout.CENTER);

    Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
    int w = 600;
    int h = 600;
    // Centers the 600x600 frame; on a 1024x768 screen it lands at x=(1024-600)/2=212 and
    // y=(768-600)/2=84.
    frame.setBounds((size.width - w)/2, (size.height - h)/2, w, h);

    frame.setVisible(true);
    frame.toFront();
  }

}
