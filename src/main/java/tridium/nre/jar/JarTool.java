/*
 * Command-line tool that packs a module, or a list of package directories and class files, into a
 * jar through JarOutput, or unpacks a jar into the platform home directory. The instance main
 * reads the saved argument array. It first scans every argument for a help switch, then dispatches
 * on the first argument to jarModule, extract or jarCmdLine. A missing argument prints the usage
 * text and exits with status zero, and any exception from the work is handed to Nre.fatal.
 */
package tridium.nre.jar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tridium.nre.Module;
import tridium.nre.Nre;

public class JarTool
{

/**
 * Command line entry point: builds a jar for a module or a list
 * of targets, or extracts a jar into the release directory.
 */
  public static void main(String[] args)
  {
    JarTool tool = new JarTool();
    // The field must be set before main() runs, because checkHelp and getArg both read it.
    tool.args = args;
    tool.main();
  }


//////////////////////////////////////////////////////////////////////////
// Main
//////////////////////////////////////////////////////////////////////////

  public void dumpUsage()
  {
    println("usage: ");
    println("  jartool -m <module name>");
    println("     create a jar file for the module");
    println("     in the /nre/ext/ directory");
    println("");
    println("  jartool < file> <target> [target...]");
    println("    < file> output filename for jar file.");
    println("    <target> package dir or class file;");
    println("       ie: \"/tridium/gx/pub\" or");
    println("           \"/tridium/web/pub/MapApplet.class");
    println("");
    println("  jartool -e < file>");
    println("    extract file to release directory");
  }

  public void main()
  {
    try
    {
      checkHelp();
      String cmd = getArg(0);
      // "-m" takes a module name and "-e" takes a jar file; any other first argument is taken as
      // the output jar name, followed by its targets.
      if (cmd.equals("-m"))
        jarModule(getArg(1));
      else if (cmd.equals("-e"))
      {
        extract(getArg(1));
        
      }
      else 
        jarCmdLine(cmd);
    }
    catch(Exception e)
    {
      Nre.fatal("JarTool problems", e);
    }
    System.exit(0);
  }

  public static void extract(String jarFile) throws Exception
  {
    System.out.println("Extract: " + jarFile);
    ZipFile zip = new ZipFile(jarFile);
    String home = Nre.platform().home();
    try
    {
      // An empty home stands for the current directory; this canonical base is only used for the
      // containment check, while targets are still built from home itself.
      String base = new File(home.length() == 0 ? "." : home).getCanonicalPath();
      Enumeration e = zip.entries();
      // The buffer is shared by all entries and is only replaced when an entry is larger than it,
      // so it never shrinks.
      byte[] buf = new byte[32000];
      
      while(e.hasMoreElements())
      {
        ZipEntry entry = (ZipEntry)e.nextElement();
        String name = entry.getName();
        // Skips every entry whose name starts with meta-inf in any letter case, so the manifest is
        // never written out.
        if (name.toLowerCase().startsWith("meta-inf"))
          continue;
        // Home is joined without a separator, so it is expected to end with one. For example, home
        // "/opt/r/" and entry "a/b.txt" give "/opt/r/a/b.txt".
        File f = new File(home + name.replace('/', File.separatorChar));
        // Runs before any directory or file is created, so an entry such as "../x" that resolves
        // outside base throws IOException and stops the whole extraction.
        checkInside(base, f, name);
        System.out.println("  Extracting \"/" + name + '\"');
        
        File parent = new File(f.getParent());
        if (!parent.exists()) parent.mkdirs();
        
        FileOutputStream out = new FileOutputStream(f);
        InputStream in = zip.getInputStream(entry);
        try
        {
          // The loop reads until exactly the entry's recorded size has been filled, then writes
          // that many bytes in one call.
          int size = (int)entry.getSize();
          if (entry.getSize() > buf.length) buf = new byte[size];
           
          int loc = 0;
          while(loc < size) loc += in.read(buf, loc, size-loc);
          out.write(buf, 0, size);
        }
        finally
        {
          in.close();
          out.close();
        }
      }
    }
    finally
    {
      zip.close();
    }
  }
  
  /**
   * Appending a separator to base keeps a sibling such as "/opt/rel2" from passing for base
   * "/opt/rel"; a path equal to base itself also fails.
   */
  private static void checkInside(String base, File f, String name) throws IOException
  {
    String path = f.getCanonicalPath();
    String root = base.endsWith(File.separator) ? base : base + File.separator;
    if (!path.startsWith(root))
      throw new IOException("Entry outside release directory: " + name);
  }

  private final void jarModule(String name) throws Exception
  {
    Module module = Nre.module(name);
    if (module == null)
      Nre.fatal("Module not found: " + name);
    jarModule(module);
  }
  
  /**
   * The module named "nre" goes to home + "nre/lib/nre.jar"; any other module goes to home +
   * "nre/modules/" plus its jar file name, and the modules directory is created first if missing.
   */
  public static void jarModule(Module module) throws Exception
  {
    String home = Nre.platform().home() + "nre/";
    String fileName;
    if (module.getName().equals("nre"))
    {
      fileName = home + "lib/nre.jar";
    }
    else
    {
      File dirFile = new File(home + "modules");
      if (!dirFile.exists()) dirFile.mkdirs();
      fileName = home + "modules/" + module.getJarFileName();
    }
    JarOutput out = new JarOutput(new File(fileName));
    try
    {
      out.zip(module);
    }
    finally
    {
      out.close();
    }
  }
  
  /**
   * Every argument after the output name is zipped in order as one target.
   */
  private final void jarCmdLine(String outFileName) throws Exception
  {
    JarOutput out = new JarOutput(new File(outFileName));
    for(int i=1; i<args.length; ++i)
      out.zip(args[i]);
    out.close();
  }

//////////////////////////////////////////////////////////////////////////
// Util
//////////////////////////////////////////////////////////////////////////

  /**
   * Check for "/?" or "/help" switch.
   */
  public void checkHelp()
  {
    // Every argument is checked, not just the first, so a help switch anywhere prints usage and
    // exits.
    for(int i=0; i<args.length; ++i)
      if (args[i].equals("/?") || args[i].equalsIgnoreCase("/help"))
      {
        dumpUsage();
        System.exit(0);
      }
  }

  /**
   * Get nth argument or call help/exit.
   */
  public String getArg(int num)
  {
    // An index past the end prints usage and exits with status zero instead of throwing.
    if (num >= args.length) { dumpUsage(); System.exit(0); }
    return args[num];
  }

  /**
   * Print a line to standard output.
   */
  public void println(String s)
  {
    System.out.println(s);
  }

  private String[] args;

}
