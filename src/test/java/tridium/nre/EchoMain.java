package tridium.nre;

import java.io.File;
import java.io.FileWriter;

/**
 * A main class for the start test: prints the platform, its
 * arguments, the time zone, and a system property before and
 * after system.properties is changed.
 */
public class EchoMain
{
  public static void main(String[] args) throws Exception
  {
    System.out.println("platform=" + Nre.platform().getClass().getName());
    System.out.println("timeZone=" + java.util.TimeZone.getDefault().getID());
    for(int i=0; i<args.length; ++i) System.out.println("arg" + i + "=" + args[i]);

    // Printed before and after the file changes, so the start test sees whether the new value is
    // picked up.
    System.out.println("greeting=" + Nre.getProperty("greeting", null));
    File f = Nre.platform().getSystemPropertiesFile();
    // Append mode keeps the existing entries. The leading "\n" keeps the new entry on its own
    // line.
    FileWriter out = new FileWriter(f, true);
    out.write("\ngreeting=again\n");
    out.close();
    // Moves the time 2 s ahead so the append counts as a change even where file timestamps are
    // coarse.
    f.setLastModified(f.lastModified() + 2000);
    System.out.println("greeting=" + Nre.getProperty("greeting", null));
  }
}
