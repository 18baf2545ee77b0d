package tridium.nre.util;

import java.io.File;
import java.io.IOException;

/**
 * FileUtil is a wrapper with access to common File
 * path methods.
 */
public class FileUtil
{
  public static String getCanonicalPath(File f)
  {
    try
    {
      return f.getCanonicalPath();
    }
    catch (IOException ioe)
    {
      // fall back to the plain path with normalized separators
      String path=f.getPath();
      // Without a canonical path, the raw path is returned with separators switched to the
      // platform's own.
      if(File.separatorChar=='\\') path = path.replace('/','\\');
      else if (File.separatorChar=='/') path = path.replace('\\','/');
      return path;
    }
  }

  public static String getParentPath(File file)
  {
    String parent = file.getParent();
    if (parent != null) return parent;

    // A bare name such as "a.txt" has no parent, so its canonical form, resolved against the
    // working directory, supplies one.
    String canonical = getCanonicalPath(file);
    return new File(canonical).getParent();
  }

  public static File getParentFile(File file)
    throws IOException
  {
    return new File(getParentPath(file));
  }
}
