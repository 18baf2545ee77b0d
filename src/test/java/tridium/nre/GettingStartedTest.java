/*
 * Runs GettingStartedProbe twice under the Solaris platform with an X display, each time in a
 * fresh TestHome. The first run copies the working tree's tridium/docs/readme.txt into the home
 * and expects its exact text in the window. The second run copies nothing and expects the
 * load-failure message. When DISPLAY is unset, the test starts its own Xvfb server, or skips if
 * Xvfb is not on PATH, and destroys that server in the finally block.
 */
package tridium.nre;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

/**
 * The Getting Started window (win32.GettingStarted) on the
 * Solaris platform under X: it shows the boot repository's
 * /tridium/docs/readme.txt, or says it could not load it.
 */
public class GettingStartedTest
{
  @Test
  public void showsReadme() throws Exception
  {
    Process xvfb = null;
    String display = System.getenv("DISPLAY");
    if (display == null)
    {
      Assume.assumeTrue("Xvfb is not installed", onPath("Xvfb"));
      // Standard error is discarded so the child's output stream carries only what -displayfd
      // writes.
      xvfb = new ProcessBuilder(new String[] { "Xvfb", "-displayfd", "1", "-nolisten", "tcp" })
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      // With -displayfd 1, Xvfb writes its chosen display number on stdout, so the first line read
      // becomes the display; for example, 99 gives ":99".
      display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
    }
    try
    {
      // The file is read byte for byte as ISO-8859-1 to build the exact text expected between
      // text<< and >>.
      String readme = new String(Files.readAllBytes(new File("tridium/docs/readme.txt").toPath()), "ISO-8859-1");

      TestHome home = new TestHome();
      home.env.put("DISPLAY", display);
      TestHome.copy(new File("tridium/docs/readme.txt"), home.file("tridium/docs/readme.txt"));
      TestHome.Run run = home.solaris("tridium.nre.GettingStartedProbe");
      assertEquals(run.toString(), 0, run.exit);
      assertTrue(run.toString(), run.out.contains("frame=Getting Started showing=true"));
      assertTrue(run.toString(), run.out.contains("text<<" + readme + ">>"));

      // A second fresh home without readme.txt, so the same probe must show the failure text
      // instead.
      home = new TestHome();
      home.env.put("DISPLAY", display);
      run = home.solaris("tridium.nre.GettingStartedProbe");
      assertEquals(run.toString(), 0, run.exit);
      assertTrue(run.toString(), run.out.contains("frame=Getting Started showing=true"));
      assertTrue(run.toString(), run.out.contains("text<<Could not load readme.txt\n"));
    }
    finally
    {
      if (xvfb != null) xvfb.destroy();
    }
  }

  /**
   * Reports whether any directory on PATH holds an executable file with the given name.
   */
  private static boolean onPath(String name)
  {
    String[] dirs = System.getenv("PATH").split(File.pathSeparator);
    for(int i=0; i<dirs.length; ++i)
      if (new File(dirs[i], name).canExecute()) return true;
    return false;
  }
}
