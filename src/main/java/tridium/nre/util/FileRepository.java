/*
 * Serves repository paths from three sources, checked in a fixed order: entries inside the
 * platform's jar files, virtual directories built from the jars' module namespaces, and the file
 * system under a root directory. The constructor normalizes the root and fills the virtualDirs
 * table, and getResourceHandle reads that table on every lookup. Each read or write method
 * resolves its path to a ResourceHandle and asks it for a Resource, an input stream, an output
 * stream or a File. Paths with a ".." segment, paths under /nre/ssl, and paths that match nothing
 * become phantom handles. Moving and deleting work only through handles that expose a File.
 */
package tridium.nre.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;

import tridium.nre.Nre;
import tridium.nre.Repository;
import tridium.nre.Resource;
import tridium.nre.ResourceAndContent;
import tridium.nre.jar.Attributes;
import tridium.nre.jar.JarFile;
import tridium.nre.jar.Manifest;

/**
 * FileRepository is responsible for getting Files and InputStreams
 * to build up a Resource.  The underlying Resource may be:
 *   - inside a jar file
 *   - on the file system
 */

public class FileRepository extends Repository
{
////////////////////////////////////////////////////////////////
// Repository
////////////////////////////////////////////////////////////////

  public boolean isFlashFileSystem()
    { return Nre.platform().isFlashFileSystem(); }

  /**
   * Fails when the platform's available space minus its reserved space is below need, e.g. 100
   * available, 20 reserved and need 90 gives avail 80, so an IOException is thrown.
   */
  public void checkDiskSpace(long need) throws IOException
  {
    long avail = Nre.platform().getAvailableDiskSpace() - Nre.platform().getReservedDiskSpace();
    if (avail < need) throw new IOException("Not enough disk space");
  }

////////////////////////////////////////////////////////////////
// Abstract Read Methods
////////////////////////////////////////////////////////////////

  protected Resource doGetResource(String path)
    throws IOException
  {
    // Lookup never throws for a missing path; an unknown or rejected path yields a phantom
    // Resource that carries only the path.
    return getResourceHandle(path).toResource();
  }

  protected ResourceAndContent doGetResourceAndContent(String path)
    throws IOException
  {
    // The content stream is null for phantom, directory and virtual directory handles.
    return getResourceHandle(path).toResourceAndContent();
  }

  public InputStream doGetInputStream(Resource r)
    throws IOException
  {
    // Returns null for phantom, directory and virtual directory handles; for a jar entry it reads
    // from the jar.
    return getResourceHandle(r.getPath()).toInputStream();
  }

  public OutputStream doGetOutputStream(Resource r)
    throws IOException
  {
    // Jar entries throw IllegalStateException and directories return null; a phantom path inside
    // the root writes a new file under rootDir and creates its parent directories.
    return getResourceHandle(r.getPath()).toOutputStream();
  }

////////////////////////////////////////////////////////////////
// Abstract Write Methods
////////////////////////////////////////////////////////////////

  protected void doMove(Resource from, Resource to)
    throws Exception
  {
    // getFile throws when the handle has no File, so jar entries and virtual directories cannot be
    // moved; a missing destination still resolves, because the phantom handle supplies a File
    // under rootDir.
    File fromFile = getFile(from);
    File toFile = getFile(to);

    // need to create parent directories
    File parent = FileUtil.getParentFile(toFile);
    // The mkdirs result is not checked; if it fails, renameTo below returns false and raises.
    if (!parent.exists()) parent.mkdirs();

    // do actual move the easy way
    if (!fromFile.renameTo(toFile))
      throw new IOException("renamed failed: " + fromFile + " -> " + toFile);
  }

  public void doDelete(Resource r)
    throws IOException
  {
    // Directories are removed with all their contents.
    deleteImpl(getFile(r));
  }

  protected void doLocalCopy(Resource src, Resource dst)
    throws IOException
  {
    try
    {
      // Any failure of the inherited copy is printed and rethrown as a generic IOException.
      doCopy(src, dst);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new IOException("Failure performing local copy");
    }
  }

////////////////////////////////////////////////////////////////
// Abstract New Library Methods
////////////////////////////////////////////////////////////////

  public void doCreateNewLibrary(Resource dir)
    throws IOException
  {
    // Re-resolves the path so that exists reflects the current state; an existing library is left
    // as it is.
    dir = getResource(dir.getPath());
    if (dir.exists()) return;

    Resource newLibrary = getUniqueName(dir);
    // The unique name is checked for ".." segments before any directory is made.
    if (isOutsideRoot(newLibrary.getPath()))
      throw new IOException("Invalid path: " + newLibrary.getPath());

    // rootDir has no trailing slash and the resource path starts with one, e.g. rootDir "/opt/x"
    // plus "/lib" gives "/opt/x/lib", after which slashes become the platform separator.
    String newDir = new StringBuffer().append(rootDir).append(newLibrary.getPath()).toString().replace('/', File.separatorChar);
    File rf = new File(newDir);
    // mkdirs also reports false when the directory already exists, and that case raises here too.
    if (!rf.mkdirs()) throw new IOException("Error creating new directory " + rf.toString());
  }

////////////////////////////////////////////////////////////////
// Abstract Create
////////////////////////////////////////////////////////////////

  public void doCreate(Resource r)
    throws IOException
  {
    createImpl(r);
  }

////////////////////////////////////////////////////////////////
// Delete/Create
////////////////////////////////////////////////////////////////

  private final void deleteImpl(File file)
    throws IOException
  {
    // Children are deleted first, depth-first, because File.delete fails on a non-empty directory.
    if (file.isDirectory())
    {
      String[] children = file.list();
      for (int i=0; i<children.length; i++) deleteImpl(new File(file.getPath() + File.separator + children[i]));
    }
    // The first failure stops the walk, and children already deleted stay deleted.
    if (!file.delete())
      throw new IOException("Unable to delete " + file.getPath());
  }

  private final void createImpl(Resource r)
  {
    // Only directory resources inside the root are created; files and ".." paths are ignored
    // without error, and the mkdirs result is not checked.
    if (r.isDir() && !isOutsideRoot(r.getPath())) new File(rootPath, r.getPath()).mkdirs();
  }

  /**
   * Reports true when any slash-separated segment is exactly "..", e.g. "/a/../b" gives segments
   * "", "a", "..", so true, while "/a..b" gives false.
   */
  private static boolean isOutsideRoot(String path)
  {
    String p = path.replace('\\', '/');
    int start = 0;
    // The loop runs while start is at most the length, so a trailing empty segment is checked as
    // well; after the last segment start becomes length+1 and the loop stops.
    while (start <= p.length())
    {
      int end = p.indexOf('/', start);
      if (end < 0) end = p.length();
      if (p.substring(start, end).equals("..")) return true;
      start = end + 1;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// ResourceHandle
////////////////////////////////////////////////////////////////

  abstract class ResourceHandle
  {
    /**
     * Pairs the resource with a fresh input stream, which may be null for handles that have no
     * content.
     */
    ResourceAndContent toResourceAndContent() throws IOException
      { return new ResourceAndContent(toResource(), toInputStream()); }

    abstract Resource toResource();
    abstract InputStream toInputStream() throws IOException;
    abstract OutputStream toOutputStream() throws IOException ;
    /**
     * getFile turns this null into an IOException, so only handles that override it can be moved
     * or deleted.
     */
    File file() { return null; }

    ResourceHandle(String path) { this.path = path; }
    String path;
  }

////////////////////////////////////////////////////////////////
// PhantomResourceHandle
////////////////////////////////////////////////////////////////

  class PhantomResourceHandle extends ResourceHandle
  {
    /**
     * Carries only the path, with no size, time or flags.
     */
    Resource toResource() { return new Resource(path); }
    InputStream toInputStream() { return null; }
    OutputStream toOutputStream() throws IOException
    {
      // getResourceHandle already maps ".." paths to phantoms, so this check is what blocks writes
      // through them.
      if (isOutsideRoot(path)) throw new IOException("Invalid path: " + path);
      return FileRepository.this.toOutputStream(new File(rootDir+path));
    }
    /**
     * A null for out-of-root paths makes getFile raise; inside the root the File may not exist
     * yet, which lets move and write target new paths.
     */
    File file() { return isOutsideRoot(path) ? null : new File(rootDir+path); }

    PhantomResourceHandle(String path) { super(path); }
  }

////////////////////////////////////////////////////////////////
// FileResourceHandle
////////////////////////////////////////////////////////////////

  class FileResourceHandle extends ResourceHandle
  {
    Resource toResource()
    {
      long length = file.length();
      // The time comes from the platform rather than File.lastModified; read-only is set only when
      // the file is not writable.
      long modified = Nre.platform().lastModified(file.getAbsolutePath());
      int flags = Resource.RC_EXISTS | Resource.RC_VISIBLE | (file.canWrite()? 0 : Resource.RC_READ_ONLY);
      return new Resource(path, length, modified, flags, null);
    }
    InputStream toInputStream() throws IOException { return new FileInputStream(file); }
    OutputStream toOutputStream() throws IOException { return FileRepository.this.toOutputStream(file); }
    File file() { return file; }

    FileResourceHandle(String path, File file) { super(path); this.file = file; }
    File file;
  }

////////////////////////////////////////////////////////////////
// DirResourceHandle
////////////////////////////////////////////////////////////////

  class DirResourceHandle extends ResourceHandle
  {
    Resource toResource()
    {
      long modified = file.lastModified();
      String[] children = file.list();
      int flags = Resource.RC_EXISTS | Resource.RC_IS_DIR | Resource.RC_VISIBLE;
      // On VxWorks the writable check is skipped, and only a directory whose absolute path ends
      // with /rel/stations is marked read-only.
      if (!Nre.platform().isVxWorks()) flags |= file.canWrite() ? 0 : Resource.RC_READ_ONLY;
      else if(file.getAbsolutePath().endsWith("/rel/stations"))
      { 
    	// make stations dir read only
    	flags |= Resource.RC_READ_ONLY;
      }
      // restrict installed libs under /nre
      if (path.startsWith("/nre") )
      {
        // Paths starting with /nre still exist but lose the visible flag; the prefix test also
        // matches names such as "/nrex".
        flags &= (~Resource.RC_VISIBLE);
      }
      // A length of -1 stands for a directory that has no size.
      return new Resource(path, -1, modified, flags, children, MimeConst.DIR, null, null);
    }
    InputStream toInputStream() { return null; }
    OutputStream toOutputStream() { return null; }
    File file() { return file; }

    DirResourceHandle(String path, File file) { super(path); this.file = file; }
    File file;
  }

////////////////////////////////////////////////////////////////
// VirtualDirResourceHandle
////////////////////////////////////////////////////////////////

  class VirtualDirResourceHandle extends ResourceHandle
  {
    Resource toResource()
    {
      // Virtual directories are always read-only; the key is a JarFile for namespaces and visible
      // directories, or "" for intermediate parents.
      int flags = Resource.RC_EXISTS | Resource.RC_IS_DIR | Resource.RC_READ_ONLY | Resource.RC_VISIBLE;

      long length = -1;
      long modified = -1;
      MimeType mimeType = MimeConst.DIR;
      String displayName = null;

      // Only jar keys take length and time from the jar file; "" keys keep -1 for both.
      boolean isJarFile = key instanceof JarFile;
      JarFile jarFile = null;
      if (isJarFile)
      {
        jarFile = (JarFile)key;
        length = jarFile.getFile().length();
        modified = jarFile.getFile().lastModified();

        String namespace = jarFile.getNiagaraModuleNamespace();
        // When the path is exactly the jar's namespace it is shown as a jar, with a display name
        // built from parseName of the path and the jar file name in parentheses.
        if (namespace != null && namespace.equals(path))
        {
          mimeType = MimeConst.JAR;
          displayName = parseName(path) + " (" + jarFile.getFile().getName() + ")";
        }
      }

      // initialze hashtable with children dirs and files
      Hashtable children = new Hashtable(21);
      // The Hashtable is used as a set of names, so a name that comes from several sources is
      // listed once.
      for (Enumeration e=virtualDirs.keys(); e.hasMoreElements();)
      {
        String entryPath = (String)e.nextElement();
        if (Repository.isImmediateChild(path, entryPath))
        {
          String entryName = parseName(entryPath);
          children.put(entryName, "");
        }
      }

      // add the file system or jar entries
      if (!isJarFile)
      {
        // For "" keys, the real directory at the same path contributes its entries, which merges
        // jar-derived folders with files on disk.
        File dir = new File(rootDir + path);
        if (dir.exists() && dir.isDirectory())
        {
          String[] entryNames = dir.list();
          for (int i=0; i<entryNames.length; ++i)
            children.put(entryNames[i], "");
        }
      }
      else
      {
        // For jar keys the children come from the jar's entries under this path instead of the
        // disk.
        jarFile.getChildrenZipEntries(path, children);
      }

      // convert to string[] of names
      String[] childrenNames = new String[children.size()];
      // The names come out in Hashtable order and are not sorted.
      Enumeration names = children.keys();
      for (int i=0; names.hasMoreElements(); ++i)
        childrenNames[i] = (String)names.nextElement();

      return new Resource(path, length, modified, flags, childrenNames, mimeType, displayName, null);
    }

    InputStream toInputStream() { return null; }
    OutputStream toOutputStream() { return null; }

    VirtualDirResourceHandle(String path, Object key) { super(path); this.key = key; }
    Object key;
  }

////////////////////////////////////////////////////////////////
// ZipEntryResourceHandle
////////////////////////////////////////////////////////////////

  class ZipEntryResourceHandle extends ResourceHandle
  {
    Resource toResource()
    {
      long length = zipEntry.getSize();
      long modified = zipEntry.getTime();
      // Jar entries are always read-only; ZipEntry reports -1 for a size or time it does not know.
      int flags = Resource.RC_EXISTS | Resource.RC_READ_ONLY;
      MimeType mimeType = null;
      String[] children = null;
      String displayName = null;
      String iconPath = null;

      // Class files stay hidden unless the manifest has attributes for them.
      if (jar.isVisible(path) && !path.endsWith(".class"))
        flags |= Resource.RC_VISIBLE;

      Manifest man = jar.getManifest();
      if (man != null)
      {
        Attributes attr = man.getAttributes(path);
        if (attr != null)
        {
          // Any entry with manifest attributes becomes visible, even when jar.isVisible is false.
          flags |= Resource.RC_VISIBLE;
          String value = attr.getValue(Attributes.NIAGARA_NODE);
          // The node MIME type is set only for a case-insensitive "True" value.
          if (value != null && value.equalsIgnoreCase("True"))
            mimeType = MimeConst.NODE;
          displayName = attr.getValue(Attributes.NIAGARA_DISPLAY_NAME);
          iconPath = attr.getValue(Attributes.NIAGARA_ICON);
        }
      }

      return new Resource(path, length, modified, flags, children, mimeType, displayName, iconPath);
    }
    InputStream toInputStream() throws IOException { return jar.getInputStream(zipEntry); }
    /**
     * Writing into a jar raises instead of returning null as directory handles do.
     */
    OutputStream toOutputStream() { throw new IllegalStateException("Resource is read-only: " + path); }

    ZipEntryResourceHandle(String path, JarFile jar, ZipEntry zipEntry) { super(path); this.jar = jar; this.zipEntry = zipEntry; }
    JarFile jar;
    ZipEntry zipEntry;
  }

////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  private final void initJars()
  {
    // The array order matters: getResourceHandle takes the first jar that holds an entry.
    jars = Nre.platform().getJarFiles();
    for (int i=0; i<jars.length; ++i)
    {
      JarFile jar = jars[i];

      // A failing jar is logged and skipped, keeping any table entries it added before the
      // failure.
      try
      {
        // get (missing) system directories
        String ns = jar.getNiagaraModuleNamespace();
        if (ns != null)
        {
          // make hashtable entry for jar file
          virtualDirs.put(ns, jar);

          // make parent entries alone every step along the way
          String[] names = Repository.parsePath(ns);
          // If parsePath yields names a, b, c, the loop adds "/a" and "/a/b" but not the namespace
          // itself.
          String parent = "";
          for (int j=0; j<names.length-1; j++)
          {
            parent += "/" + names[j];
            Object virtualDir = virtualDirs.get(parent);
            // An existing value is kept, so a parent that already maps to a jar stays a jar key;
            // only absent parents get "".
            if (virtualDir == null) virtualDir = "";
            virtualDirs.put(parent, virtualDir);
          }

          // entries for missing dirs
          String[] missing = jar.getVisibleDirs();
          // Visible directories map to this jar and overwrite earlier values, so a later jar wins
          // for a directory shared by several jars.
          for (int j=0; j<missing.length; ++j)
            virtualDirs.put(missing[j], jar);
        }
      }
      catch (Exception e)
      {
        System.out.println("FileRepository.initJar: " + jar);
      }
    }
  }

  private final ResourceHandle getResourceHandle(String path)
  {
    if (isOutsideRoot(path)) return new PhantomResourceHandle(path);

    try
    {
      // remove leading slash
      String relativePath = path;
      // A bare "/" is kept as it is, misses the jars and resolves to the virtual root registered
      // in the constructor.
      if (path.length() > 1) relativePath = path.substring(1);

      // OutputStreams are not supported by ZipEntryResourceHandles.  Therefore
      // disable access attempts for nre/ssl to skip on over to a subsequent ResourceHandle.
      if (relativePath.startsWith("nre/ssl"))
      {
        return new PhantomResourceHandle(path);
      }

      // check for a jar file
      for (int i=0; i<jars.length; ++i)
      {
        // A jar entry shadows a virtual directory or a file on disk at the same path.
        JarFile jar = jars[i];
        ZipEntry zipEntry = jar.getEntry(relativePath);
        if (zipEntry != null)
        {
          if (isTraceOn) trace(path, jar.getAbsolutePath());
          return new ZipEntryResourceHandle(path, jar, zipEntry);
        }
      }

      // check virtual directories internal to jar files
      Object virtualDir = virtualDirs.get(path);
      // Virtual directories take precedence over disk directories at the same path, though "" keys
      // still merge in the disk entries.
      if (virtualDir != null)
      {
        if (isTraceOn) trace(path, "Virtual Dir");
        return new VirtualDirResourceHandle(path, virtualDir);
      }

      // check file system
      File f = new File(root, relativePath);
      if (f.exists())
      {
        if (isTraceOn) trace(path, f.getAbsolutePath());
        if (f.isDirectory()) return new DirResourceHandle(path, f);
        return new FileResourceHandle(path, f);
      }
    }
    catch (Throwable e)
    {
      // Any Throwable is printed and the lookup falls through to a phantom handle.
      e.printStackTrace();
    }

    // failure
    return new PhantomResourceHandle(path);
  }

  private final File getFile(Resource resource)
    throws IOException
  {
    File rf = getResourceHandle(resource.getPath()).file();
    if (rf == null)
      throw new IOException("Resource not file based: " + resource.getPath());
    return rf;
  }

////////////////////////////////////////////////////////////////
// OutputStream
////////////////////////////////////////////////////////////////

  public OutputStream toOutputStream(File file)
    throws IOException
  {
    // need to create parent directories
    File parent = FileUtil.getParentFile(file);
    // The mkdirs result is not checked; if the parent is still missing, the FileOutputStream
    // constructor raises.
    if (!parent.exists()) parent.mkdirs();
    // An existing file is truncated, not appended to.
    return new FileOutputStream(file);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public FileRepository(int id, URL base)
    throws FileNotFoundException
  {
    super(id, base);

    // check directory
    rootPath = base.getFile();
    // URL.getFile gives the root path; e.g. "/opt/app" becomes rootPath "/opt/app/" and rootDir
    // "/opt/app".
    rootPath = rootPath.replace(File.separatorChar, '/');
    if (!rootPath.endsWith("/")) rootPath += '/';
    rootDir = rootPath.substring(0, rootPath.length()-1);
    this.rootPath = rootPath;
    root = new File(this.rootPath);
    // A missing or non-directory root fails construction before any jar is scanned.
    if (!root.exists())
      throw new FileNotFoundException(this.rootPath);
    if (!root.isDirectory())
      throw new FileNotFoundException("not a directory: " + this.rootPath);

    virtualDirs.put("/", ""); // make root visible without iterating all the jars out
    initJars();            // add virtual dirs for jars
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private File root;
  private String rootPath;
  private String rootDir; // rootpath without trailing /
  /**
   * Set only by initJars and read on every lookup.
   */
  private JarFile[] jars;
  /**
   * Maps an absolute path to its JarFile, or to "" for placeholder parent directories.
   */
  private Hashtable virtualDirs = new Hashtable(21);

}
