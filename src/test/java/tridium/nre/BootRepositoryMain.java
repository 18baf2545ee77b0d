package tridium.nre;

import java.io.OutputStream;

import tridium.nre.util.RepositoryEvent;
import tridium.nre.util.RepositoryListener;

/**
 * A main class for the boot repository test: lists the
 * virtual directories of the hello module jar, reads an
 * entry of it, then writes, copies, cuts to the clipboard
 * and pastes files of the home, printing what it sees.
 */
public class BootRepositoryMain
  implements RepositoryListener
{
  /**
   * BootRepositoryTest matches this output exactly, so the printed formats and the order of steps
   * must not change.
   */
  public static void main(String[] args) throws Exception
  {
    Repository rep = Nre.getBootRepository();
    BootRepositoryMain events = new BootRepositoryMain();
    // Added before any change, so every treeModified event from the steps below lands in paths.
    rep.addListener(events);

    print(rep.getResource("/test"));
    print(rep.getResource("/test/hello"));
    print(rep.getResource("/test/hello/docs"));
    Resource readme = rep.getResource("/test/hello/docs/readme.txt");
    print(readme);
    System.out.println("content: " + new String(rep.getResourceAndContent(readme.getPath()).readContent()));

    // write, copy to a unique name, new library, cut and paste
    OutputStream out = rep.getOutputStream(rep.getResource("/stations/s/a.txt"));
    out.write("abc".getBytes());
    out.close();
    Resource a = rep.getResource("/stations/s/a.txt");
    // Before the copy this yields a_1.txt. Once a_1.txt exists, the next call yields a_2.txt.
    Resource b = rep.getUniqueName(a);
    rep.copy(a, b);
    System.out.println("unique: " + b.getPath() + " then " + rep.getUniqueName(a).getPath());
    rep.createNewLibrary(rep, rep.getResource("/stations"), "t");
    rep.moveToClipboard(rep.getResource(b.getPath()));
    print(rep.getResource(Repository.CLIPBOARD_PATH));
    rep.copyFromClipboard(rep.getResource("/stations/t"));
    rep.clearClipboard();
    rep.copyFromClipboard(rep.getResource("/stations/t")); // no clipboard: nothing to paste
    rep.move(rep.getResource("/stations/t"), rep.getResource("/stations/u"));
    // After this, and after the move of t to u, only /stations/u is left. The test checks this on
    // disk.
    rep.delete(rep.getResource("/stations/s"));
    System.out.println("events: " + events.paths);
  }

  static void print(Resource r)
  {
    // list() may return null. It is sorted so the printed kids do not depend on listing order.
    String[] kids = r.list();
    StringBuffer s = new StringBuffer(r.getPath()).append(" {").append(r.flagsToString(true)).append("}");
    s.append(" mime=").append(r.getMimeType()).append(" name=").append(r.getDisplayName());
    s.append(" icon=").append(r.getIconPath()).append(" kids=");
    if (kids != null) java.util.Arrays.sort(kids);
    for(int i=0; kids != null && i<kids.length; ++i) s.append(kids[i]).append(',');
    System.out.println(s);
  }

  public void treeModified(RepositoryEvent e)
  {
    // Each path is followed by a space, so the printed list ends with one, as the test expects.
    paths.append(e.getPath()).append(' ');
  }

  StringBuffer paths = new StringBuffer();
}
