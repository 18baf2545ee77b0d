package tridium.nre.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tridium.nre.Release;

/**
 * JarFile is a module jar: a zip file whose manifest
 * (read once when opened) may carry the Niagara-Module-*
 * attributes.
 */
public class JarFile
  extends ZipFile
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public JarFile(File file)
    throws IOException
  {
    super(file);
    this.file = file;
    try
    {
      // Goes through the getEntry below, so a directory named like the manifest counts as no
      // manifest.
      ZipEntry entry = getEntry(Manifest.NAME);
      if (entry != null)
      {
        InputStream in = getInputStream(entry);
        try { manifest = new Manifest(in); }
        finally { in.close(); }
      }
    }
    catch(IOException e)
    {
      // The caller never gets an object to close, so the zip is closed here before rethrowing.
      close();
      throw e;
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public File getFile() { return file; }

  public String getAbsolutePath() { return file.getAbsolutePath(); }

  public String toString() { return file.getPath(); }

  /**
   * Get an entry by name without a leading "/"; directory
   * entries are not returned.
   */
  public ZipEntry getEntry(String name)
  {
    ZipEntry entry = super.getEntry(name);
    // Directory entries read as missing, so callers only get entries that can be opened as files.
    if (entry != null && entry.isDirectory()) return null;
    return entry;
  }

  /**
   * Get the manifest, or null if the jar has none.
   */
  public Manifest getManifest() { return manifest; }

////////////////////////////////////////////////////////////////
// Niagara Module
////////////////////////////////////////////////////////////////

  /**
   * True if any Niagara-Module-* main attribute is present.
   */
  public boolean isNiagaraModule()
  {
    // Release is tested by its raw value so no Release object is built.
    return getNiagaraModuleName() != null ||
           getValue(Attributes.NIAGARA_MODULE_RELEASE) != null ||
           getNiagaraModuleDependencies() != null ||
           getNiagaraModuleClass() != null ||
           getNiagaraModuleNamespace() != null;
  }

  public String getNiagaraModuleName()
  {
    return getValue(Attributes.NIAGARA_MODULE_NAME);
  }

  public Release getNiagaraModuleRelease()
  {
    String s = getValue(Attributes.NIAGARA_MODULE_RELEASE);
    if (s == null) return null;
    return new Release(s);
  }

  public String getNiagaraModuleDependencies()
  {
    return getValue(Attributes.NIAGARA_MODULE_DEPENDENCIES);
  }

  public String getNiagaraModuleClass()
  {
    return getValue(Attributes.NIAGARA_MODULE_CLASS);
  }

  public String getNiagaraModuleNamespace()
  {
    return getValue(Attributes.NIAGARA_MODULE_NAMESPACE);
  }

  private String getValue(Attributes.Name name)
  {
    // A jar without a manifest has no attributes at all.
    if (manifest == null) return null;
    return manifest.getMainAttributes().getValue(name);
  }

////////////////////////////////////////////////////////////////
// Directories
////////////////////////////////////////////////////////////////

  /**
   * Get the Niagara-Visible-Directories ("/a/b;/a/b/docs").
   */
  public String[] getVisibleDirs()
  {
    String s = getValue(Attributes.NIAGARA_VISIBLE_DIRECTORIES);
    if (s == null) return new String[0];
    // Empty tokens are dropped and each is trimmed: "/a/b;;/c " gives "/a/b" and "/c".
    StringTokenizer st = new StringTokenizer(s, ";");
    String[] dirs = new String[st.countTokens()];
    for(int i=0; i<dirs.length; ++i) dirs[i] = st.nextToken().trim();
    return dirs;
  }

  /**
   * True if the parent directory of path ("/a/b/f") is visible.
   */
  public boolean isVisible(String path)
  {
    // "/a/b/f" gives "/a/b"; "/f" and a path with no slash give "". Matching is exact, so
    // subdirectories must be listed themselves.
    String parent = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    String[] dirs = getVisibleDirs();
    for(int i=0; i<dirs.length; ++i)
      if (dirs[i].equals(parent)) return true;
    return false;
  }

  /**
   * Put the name of each immediate child of the directory
   * dirPath ("/a/b") into h, mapped to "".
   */
  public void getChildrenZipEntries(String dirPath, Hashtable h)
  {
    // Zip names have no leading slash: "/a/b" becomes prefix "a/b/", and "" or "/" matches every
    // entry.
    String prefix = dirPath.startsWith("/") ? dirPath.substring(1) : dirPath;
    if (prefix.length() > 0 && !prefix.endsWith("/")) prefix += "/";
    for(Enumeration e = entries(); e.hasMoreElements();)
    {
      String name = ((ZipEntry)e.nextElement()).getName();
      if (!name.startsWith(prefix)) continue;
      name = name.substring(prefix.length());
      int slash = name.indexOf('/');
      // "a/b/c/d.txt" gives child "c"; the entry "a/b/" itself gives "" and is skipped.
      if (slash >= 0) name = name.substring(0, slash);
      // h serves as a set: repeated children collapse into one key.
      if (name.length() > 0) h.put(name, "");
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private File file;
  private Manifest manifest;

}
