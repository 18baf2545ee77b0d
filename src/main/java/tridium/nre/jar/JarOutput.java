package tridium.nre.jar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tridium.nre.Module;
import tridium.nre.Nre;

/**
 * JarOutput writes a jar of files under the niagara home:
 * a module's jar targets with its manifest, or given
 * directories and files.  Entry names have no leading
 * "/" and the jar holds no directory entries.
 */
public class JarOutput
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public JarOutput(File file)
    throws IOException
  {
    out = new ZipOutputStream(new FileOutputStream(file));
  }

////////////////////////////////////////////////////////////////
// Zip
////////////////////////////////////////////////////////////////

  /**
   * Jar the module's targets and its manifest, which is
   * written after the module's jarDirectory and jarFile
   * callbacks have run for each directory and file.
   */
  public void zip(Module m)
    throws IOException
  {
    // The callbacks may change this manifest, so it is written only after every target is walked.
    Manifest manifest = m.getManifest();
    Vector files = new Vector();
    String[] targets = m.getJarTargets();
    for(int i=0; i<targets.length; ++i)
      walk(targets[i], m, manifest, files);
    // The manifest entry comes before every file entry; putNextEntry closes the entry before it.
    out.putNextEntry(new ZipEntry(Manifest.NAME));
    manifest.write(out);
    write(files);
  }

  /**
   * Jar a directory (with all below it) or a file of the
   * home, such as "/tridium/gx/pub".
   */
  public void zip(String target)
    throws IOException
  {
    Vector files = new Vector();
    walk(target, null, null, files);
    write(files);
  }

  public void close()
    throws IOException
  {
    out.close();
  }

  /**
   * Add the paths of the files at and under path to files,
   * calling the module (if any) for each directory and file.
   */
  private void walk(String path, Module m, Manifest manifest, Vector files)
  {
    File f = new File(Nre.platform().home(), path);
    // Directories are only walked, never written as entries, so empty ones are left out of the
    // jar.
    if (f.isDirectory())
    {
      if (m != null) m.jarDirectory(manifest, path);
      String[] kids = f.list();
      for(int i=0; i<kids.length; ++i)
        walk(path + "/" + kids[i], m, manifest, files);
    }
    else
    {
      if (m != null) m.jarFile(manifest, path);
      // Only file paths are kept, in walk order, as "/dir/name" with the home as root.
      files.addElement(path);
    }
  }

  private void write(Vector files)
    throws IOException
  {
    byte[] buf = new byte[8192];
    for(int i=0; i<files.size(); ++i)
    {
      String path = (String)files.elementAt(i);
      File f = new File(Nre.platform().home(), path);
      // Drops the leading "/": "/a/b/f" is stored as "a/b/f".
      ZipEntry entry = new ZipEntry(path.substring(1));
      entry.setTime(f.lastModified());
      out.putNextEntry(entry);
      FileInputStream in = new FileInputStream(f);
      try
      {
        int n;
        while((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }
      finally
      {
        in.close();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private ZipOutputStream out;

}
