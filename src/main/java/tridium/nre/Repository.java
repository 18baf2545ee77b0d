package tridium.nre;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import tridium.nre.util.AuthorizationDataSource;
import tridium.nre.util.NreTextUtil;
import tridium.nre.util.RepositoryEvent;
import tridium.nre.util.RepositoryListener;

/**
 * A Repository represents a specific extension of URL which maps
 * a tree of files.  Repositories are created with the
 * file system directories, JAR files, and a multitude
 * of other formats.  Each Repository is referenced by a URL.
 * Resources within the Repository are accessed with a path
 * that follows the URL.  For example, if the Repository is a JAR with
 * a URL of "file:/test/foo.jar", then you could access three
 * different file resources in the JAR with "file:/test/foo.jar/stuff/a.xml",
 * "file:/test/foo.jar/a.xml", and "file:/test/foo.jar/b/test.properties".
 * Some Repositories such as JAR and ZIP files are read-only.
 * Each repository has an 'id' which may be used as a unique index
 * for the repository for caching purposes.  Each repository internally
 * maintains a list of listeners which may be registered against
 * repository generated events.
 */
public abstract class Repository
{


////////////////////////////////////////////////////////////////
// All path seperator
////////////////////////////////////////////////////////////////

  public static final String separator     = "/";
  public static final char   separatorChar = '/';

  public static final String CLIPBOARD_PATH = "/nre/clipboard";


////////////////////////////////////////////////////////////////
// Protected stuff
////////////////////////////////////////////////////////////////

  protected AuthorizationDataSource getAuthDataSource() { return authDataSource; }

  public void setAuthorizationDataSource (AuthorizationDataSource _authDataSource) 
  { 
    authDataSource = _authDataSource;           
  }       

  public boolean hasAuthorizationDataSource()
  {
    return (authDataSource != null);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final int getId() { return id; }

  public final URL getUrl() { return url; }


////////////////////////////////////////////////////////////////
// Management
////////////////////////////////////////////////////////////////

  /**
   * Redirect the URL for this repository.  The redistribution
   * is a hint that a different URL should be associated with
   * this repository; it must refer to the same abstract resource.
   * This is an internal API which must be used with care.
   */
  public final void redirect(URL u) { url = u; }

  public final String getName()
  {
    return url.toString();
  }

  public boolean isFlashFileSystem() { return false; }


////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  public String toString() { return getName(); }


////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * Get the Resource for a given path.  If the path
   * references a non-existent resource, then return a unmatched
   * Resource instance.  Return null only if the path refers
   * to an invalid location within the repository.
   */
  public final Resource getResource(String path) throws IOException
  {
    // Every lookup goes through fixPath, so backslashes, a missing leading '/' and ".." elements
    // are normalised before subclasses see the path.
    return doGetResource(Repository.fixPath(path));
  }

  public final ResourceAndContent getResourceAndContent(String path) throws IOException
  {
    return doGetResourceAndContent(Repository.fixPath(path));
  }


  /**
   * Get an input stream to access the file which is the content
   * of this resource.  If the resource doesn't exist, then return null.
   */
  public final InputStream getInputStream(Resource resource) throws IOException
  {
    if (!resource.exists()) return null;
    return doGetInputStream(resource);
  }

  /**
   * Get an output stream to access the file which is the content
   * of this resource.  If the resource doesn't match to a physical
   * file, then create it first.
   */
  public final OutputStream getOutputStream(Resource resource)
    throws IOException, IllegalAccessException
  {
    return getOutputStream(resource, true);
  }

  public final OutputStream getOutputStream(Resource resource, boolean fireEvent)
    throws IOException, IllegalAccessException
  {
    // The read-only check comes before the stream is opened.
    resource.checkReadOnly();
    OutputStream result = doGetOutputStream(resource);
    // The event fires when the stream is opened, before any bytes are written.
    if (fireEvent)
      fireTreeModified(resource);
    return result;
  }

  /**
   * If this resource is a directory, then return the list of
   * child resources.  Otherwise return an empty array.
   */
  public Resource[] getDir(Resource resource) throws IOException
  {
    final String[] list = resource.list();
    // A null and an empty listing both mean no children.
    if (list == null || list.length == 0) 
    {
      return new Resource[0];
    }

    // Initially save the parent's path
    String parentPath;
    // The separator is added only if missing, so the root "/" yields "/x" rather than "//x".
    final String path = resource.getPath();

    if (!path.endsWith(Repository.separator))
      parentPath = path + Repository.separator;
    else
      parentPath = path;

    Resource[] children = new Resource[list.length];

    for(int i = 0; i < children.length; i++)
    {
      children[i] = getResource(parentPath + list[i]);
    }

    return children;
  }

  public final Resource[] getSubDirs(final Resource parent)
    throws IOException
  {
    Resource[] list = getDir(parent);
    Vector vec = new Vector(list.length);
    for(int i = 0; i < list.length; i++) {
      if (list[i].isDir())
        vec.addElement(list[i]);
    }
    Resource[] subdirs = new Resource[vec.size()];
    vec.copyInto(subdirs);
    return subdirs;
  }



  /**
   * Move one Resource to a new location.  The new location must
   * be a resource in this Repository.  The destination must not
   * exists.
   */
  public final void move(Resource from, Resource to) throws
    IllegalAccessException, Exception
  {
    from.checkExists();
    from.checkReadOnly();
    doMove(from, to);
    fireTreeModified(from);
    // The destination gets its own event only when its parent differs from the source's.
    if (!from.getParent().equals(to.getParent()))
      fireTreeModified(to);
  }

  /**
   * Copy one Resource to a new location.  The new location must
   * be a resource in this Repository, and not exist.
   */
  public final void copy(Resource from, Resource to) throws Exception
  {
    copy(from, to, true);
  }

  public final void copy(Repository fromRepo, Resource from, 
                         Repository toRepo, Resource to) throws Exception
  {
    copy(fromRepo, from, toRepo, to, true);
  }

  public final void copy(Resource from, Resource to, boolean fireEvent) throws Exception
  {
    from.checkExists();
    // The source gets no read-only check since copying does not change it; only the target gets an
    // event.
    doCopy(from, to);
    if (fireEvent) 
    {
      //fire event for target
      fireTreeModified(to);
    }
  }

  public final void copy(Repository fromRepo, Resource from,
                         Repository toRepo, Resource to, boolean fireEvent) throws Exception
  {
    from.checkExists();
    doCopy(fromRepo, from, toRepo, to);
    // As with createNewLibrary, the event carries toRepo as its source but is dispatched to this
    // repository's listeners.
    if (fireEvent) 
    {
      //fire event for target
      fireTreeModified(toRepo, to);
    }
  }

  /**
   * Delete the backing resource for the file.
   */
  public final void delete(Resource resource) throws IllegalAccessException, Exception
  {
    delete(resource, true);
  }

  public final void delete(Resource resource, boolean fireEvent) throws IllegalAccessException, Exception
  {
    //if you are trying to delete something that does not exist
    //simply ignore your request
    if (!resource.exists()) return;

    // Reached only for an existing resource, so deleting something absent never throws
    // IllegalAccessException, even if it is read-only.
    resource.checkReadOnly();
    
    doDelete(resource);
    if (fireEvent)
      fireTreeModified(resource); //do the update after deleting the file
  }
  
  /**
   * Free resources associated with this Repository.  Don't
   * close the repository if it is being used!
   */
  final void close()
  {
    doClose();
  }

////////////////////////////////////////////////////////////////
// Methods for manipulating clipboard
////////////////////////////////////////////////////////////////

  public final void create(Resource aResource) 
    throws IllegalAccessException, Exception
  {
    // An existing resource is left as it is and no event fires.
    if (aResource.exists()) return;  //backing resource already exists
    doCreate(aResource);
    fireTreeModified(aResource);
  }


  public final void clearClipboard() throws Exception
  {
    Resource clipboard = getResource(Repository.CLIPBOARD_PATH);
    // delete ignores a missing clipboard, so clearing an empty one does nothing.
    delete(clipboard);
  }

  public final void moveToClipboard(Resource resource) throws 
    IllegalAccessException, Exception
  {
    // The moved resource keeps its name, so "/lib/a.xml" becomes "/nre/clipboard/a.xml".
    move(resource, getResource(Repository.CLIPBOARD_PATH
                               + Repository.separatorChar
                               + resource.getName()));
  }

  public final void copyFromClipboard(Resource target) throws
    FileNotFoundException, IllegalAccessException, Exception
  {
    copyFromClipboard(null, target);
  }
  
  public final void copyFromClipboard(final Repository sourceRepo, Resource target) throws
    FileNotFoundException, IllegalAccessException, Exception
   {
      final Resource clipboard = getResource(Repository.CLIPBOARD_PATH);
      // A missing or unlistable clipboard makes this a no-op.
      if (clipboard == null || clipboard.list() == null) return;
      final String[] names = clipboard.list();
      for(int i = 0; i < names.length; i++)
      {
        // Each clipboard entry keeps its name under the target, so "/nre/clipboard/x" is copied to
        // "<target>/x".
        String childPath = clipboard.getPath();
        if (childPath.charAt(childPath.length() - 1) != Repository.separatorChar)
          childPath += Repository.separator + names[i];
        else
          childPath += names[i];

        Resource from = getResource(childPath);
        String targetPath = target.getPath();

        Resource to;
        if (targetPath.charAt(targetPath.length() - 1) != Repository.separatorChar)
          targetPath += Repository.separator + from.getName();
        else
          targetPath += from.getName();

        to = getResource(targetPath);

        // Despite its name, sourceRepo receives the copies; this repository supplies the clipboard
        // contents.
        if (sourceRepo == null) copy(from, to);
        else copy(this, from, sourceRepo, to);
      }
  }
  
  public final void createNewLibrary(Repository toRepo, Resource resource, String newLibraryName) 
    throws IllegalAccessException, Exception
  {
     Resource dest = resource;
     // A null name creates the resource itself; otherwise a child of it with that name.
     if (newLibraryName != null)
     {
       //create a new resource that points to the new library
       dest = new Resource(resource.getPath() + Repository.separator + newLibraryName);
     }

     // The library is created through toRepo, not this repository.
     toRepo.doCreateNewLibrary(dest);
     // The event names the given resource, not the created child, and carries toRepo as its
     // source, but it goes to this repository's listeners.
     fireTreeModified(toRepo, resource);
  }


////////////////////////////////////////////////////////////////
// Subclass Impl
////////////////////////////////////////////////////////////////

  protected Repository(int id, URL url)
  {
    this.id = id;
    this.url = url;
  }

  protected abstract Resource doGetResource(String path) throws IOException;
  
  protected abstract ResourceAndContent doGetResourceAndContent(String path) throws IOException;

  protected abstract InputStream doGetInputStream(Resource resource) throws IOException;

  protected abstract OutputStream doGetOutputStream(Resource resource) throws IOException;

  protected abstract void doDelete(Resource resource) throws IOException;

  protected void doClose() {}

  protected abstract void doCreate(Resource aResource) throws IOException;

  protected abstract void doLocalCopy(Resource from, Resource to) throws IOException;

  protected abstract void doCreateNewLibrary(Resource resource) throws IOException;

////////////////////////////////////////////////////////////////
// Physical file system checks
////////////////////////////////////////////////////////////////

  public void checkDiskSpace(long length) throws IOException {}

////////////////////////////////////////////////////////////////
// uniquifier
////////////////////////////////////////////////////////////////
  
  public Resource getUniqueName(Repository repo, Resource resource) throws IOException
  {
    // Only the given resource's own existence is checked here; the numbered candidates are looked
    // up in repo.
    if (!resource.exists()) return resource;
    final String fullPath     = resource.getPath();
    final String extension    = resource.getExtension();
    // The extra 1 drops the dot: "/a/b.txt" with extension "txt" gives base "/a/b" and candidates
    // "/a/b_1.txt", "/a/b_2.txt" and so on; with no extension "/a/lib" gives "/a/lib_1".
    final String baseName     = (extension == null) ? fullPath : 
                                 fullPath.substring(0, fullPath.length() - extension.length() -1);
    int num = 1;
    // There is no upper bound; the loop ends only when a free name is found.
    while(true)
    {
      String newLibrary = baseName + "_" + num;
      if (extension != null) newLibrary += '.' + extension;
      final Resource lib = repo.getResource(newLibrary);
      if (!lib.exists())  return lib;
      num++;
    }
  }

  public Resource getUniqueName(Resource resource) throws IOException
  {
    if (!resource.exists()) return resource;
    final String fullPath     = resource.getPath();
    final String extension    = resource.getExtension();
    final String baseName     = (extension == null) ? fullPath : 
                                 fullPath.substring(0, fullPath.length() - extension.length() -1);
    int num = 1;
    while(true)
    {
      String newLibrary = baseName + "_" + num;
      if (extension != null) newLibrary += '.' + extension;
      final Resource lib = getResource(newLibrary);
      if (!lib.exists())  return lib;
      num++;
    }
  }

  public Resource getUniqueName(String path) throws IOException
  {
    return getUniqueName(getResource(path));
  }

////////////////////////////////////////////////////////////////
// Copying and moving
////////////////////////////////////////////////////////////////

  protected void doMove(Resource from, Resource to) throws Exception
  {
    // The source is deleted only after the copy returns, so a failed copy leaves it in place.
    copy(this, from, this, to);
    delete(from);
  }

  protected void doCopy(Resource from, Resource to) throws Exception
  {
    if (from.isDir())
      copyDir(from, to);
    else
      copyFile(from, getInputStream(from), to);
  }

  /**
   * Copy a given resource from one repo to another
   */
  protected void doCopy(final Repository srcRepo, final Resource from, 
                        final Repository toRepo, final Resource to) throws Exception
  {
    //if files inside the same repo, just call doLocalCopy to do the copy
    if (from.isDir())
    {
      // Copies within one repository go to the subclass's doLocalCopy for files and directories
      // alike; repositories are compared by identity, not equals.
      if (srcRepo == toRepo)
        srcRepo.doLocalCopy(from, to);
      else
        copyDir(srcRepo, from, toRepo, to);
    }
    else
    {
      if (srcRepo == toRepo)
        srcRepo.doLocalCopy(from, to);
      else //between different repos
        copyFile(srcRepo, from, toRepo, to);
    }
  }

  protected void copyDir(Repository fromRepo, Resource from, Repository toRepo, Resource to) throws Exception
  {
    final Resource targetResource = getUniqueName(toRepo, to);
    if (!from.isDir())
    {
      throw new IOException(from + " is not a dir");
    }

    //delete the file if it exists
    if (targetResource.exists() && !targetResource.isDir())
      delete(targetResource);

    //create the new dir
    createNewLibrary(toRepo, targetResource, null);

    final String[] names = from.list();
    for(int i = 0; i < names.length; i++)
    {
      final Resource fromChild = fromRepo.getResource(from.getPath() + Repository.separator + names[i]);
      final Resource toChild   = toRepo.getResource(targetResource.getPath() + Repository.separator + names[i]);
      if (fromChild.isDir() == true)
      {
        //create the directory first
        createNewLibrary(toRepo, toChild, null);
        copyDir(fromRepo, fromChild, toRepo, toChild);
      }
      else
      {
        //copy the file over
        copyFile(fromRepo, fromChild, toRepo, toChild);
      }
    }
    //update that the directory got changed
    toRepo.fireTreeModified(targetResource);
  }

  protected void copyDir(Resource from, Resource to) throws Exception
  {
    final Resource targetResource = getUniqueName(to);
    if (!from.isDir())
    {
      throw new IOException(from + " is not a dir");
    }

    //delete the file if it exists
    if (targetResource.exists() && !targetResource.isDir())
      delete(targetResource);

    //create the new dir
    createNewLibrary(this, targetResource, null);

    final String[] names = from.list();
    for(int i = 0; i < names.length; i++)
    {
      final ResourceAndContent fromChild = getResourceAndContent(from.getPath() + Repository.separator + names[i]);
      final Resource toChild   = getResource(targetResource.getPath() + Repository.separator + names[i]);
      if (fromChild.getResource().isDir() == true)
      {
        //create the directory first
        createNewLibrary(this, toChild, null);
        copyDir(fromChild.getResource(), toChild);
      }
      else
      {
        //copy the file over
        copyFile(fromChild.getResource(), fromChild.getInputStream(), toChild);
      }
    }
  }

  protected void copyFile(Resource from, InputStream fromInput, Resource to) throws Exception
  {
    //do checkpoint to make sure enough disk space
    checkDiskSpace(from.getLength());

    // The target gets a fresh name when one already exists, so a copy never overwrites: copying
    // onto an existing "/a/b.txt" writes "/a/b_1.txt".
    final Resource targetResource = getUniqueName(to);

    //copy the file over
    InputStream in = null;
    OutputStream out = null;
    try
    {
      in = new BufferedInputStream(fromInput);
      // No event is fired for each file written.
      out = new BufferedOutputStream(getOutputStream(targetResource, false));
      // Bytes move one at a time; the buffered wrappers keep this from reaching the underlying
      // streams per byte.
      for(int c = in.read(); c >= 0; c = in.read())
        out.write(c);
    }
    catch (Exception e)
    {
      // Cleanup removes the partly written target before rethrowing; if the output stream was
      // never opened, out.close() fails first and the delete is silently skipped.
      try
      {
        //try closing out stream
        out.close();
        // Cleared so the finally block does not close the stream a second time.
        out = null;
  
        //try deleting file
        doDelete(targetResource);
      }
      catch (Exception e1) { } //ignore exceptions
      e.printStackTrace();
      // Every failure, whatever its cause, reaches the caller as this IOException; the original is
      // only printed.
      throw new IOException("Check free disk space");
    }
    finally
    {
      if (in != null)
      {
        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
      }
      if (out != null)
      {
        try { out.close(); } catch (IOException e) { e.printStackTrace(); }
      }
    }
  }

  protected void copyFile(Repository fromRepo, Resource from, Repository toRepo, Resource to) throws Exception
  {
    final Resource targetResource = getUniqueName(toRepo, to);
    
    //copy the file over
    InputStream in = null;
    OutputStream out = null;
    try
    {
      // Length and MIME type are set on the target before its output stream is opened in the
      // destination repository.
      targetResource.setLength(from.getLength());
      targetResource.setMimeType(from.getMimeType());
      in = new BufferedInputStream(fromRepo.getInputStream(from));
      // Unlike the single-repository copy, this fires a tree-modified event in the destination for
      // each file.
      out = new BufferedOutputStream(toRepo.getOutputStream(targetResource, true));

      if (!from.isDir())
      {
        for(int c = in.read(); c >= 0; c = in.read())
           out.write(c);
        out.flush();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
    finally
    {
      if (!from.isDir())
      {
        if (in != null)
        {
          try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        }
      }
      if (out != null)
      {
        // Unlike the input close, an exception from this close propagates to the caller.
        out.close();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////

  public void addListener(RepositoryListener l)    { listeners.addElement(l); }

  public void removeListener(RepositoryListener l) { listeners.removeElement(l); }

  protected void fireTreeModified(Resource resource)
  {
    // 1 is the tree modified event id
    fireEvent(new RepositoryEvent(this, RepositoryEvent.TREE_MODIFIED, resource));
  }

  protected void fireTreeModified(Repository repo, Resource resource)
  {
    fireEvent(new RepositoryEvent(repo, RepositoryEvent.TREE_MODIFIED, resource));
  }
  
  protected void fireEvent(RepositoryEvent event)
  {
    // Dispatch runs over a copy, so a listener that adds or removes listeners during treeModified
    // does not disturb this round.
    Vector listeners = (Vector)this.listeners.clone();
    for(int i = 0; i < listeners.size(); i++)
    {
      RepositoryListener l = (RepositoryListener)listeners.elementAt(i);
      switch(event.getId())
      {
        case RepositoryEvent.TREE_MODIFIED: l.treeModified(event); break;
        // Any event id other than TREE_MODIFIED throws, but only once there is at least one
        // listener.
        default: throw new IllegalArgumentException("Invalid event");
      }
    }
  }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

    /** 
     * Read the entire contents of a resource into a byte buffer. 
     * Close the stream after reading - even when there's an exception
     *
     * @param resource resource whose content is read.
     * @param stream stream from which read (NOTE: close if necessary)
     */
    public static byte[] readContent(Resource resource, InputStream stream)
      throws IOException
    {
      return readContent(resource, stream, null);
    }

    /** 
     * Read the entire contents of a resource into a buffer. 
     * Close the stream after reading - even when there's an exception
     *
     * @param resource resource whose content is read.
     * @param stream stream from which read (NOTE: close if necessary)
     * @param buf reusable buffer.
     */
  public static byte[] readContent(Resource resource, InputStream stream, byte[] buf)
    throws IOException
    {
      try
      {
          int len = (int)resource.getLength();
          if (len < 0)
          {
              // unknown length, send in chunks
              if (buf == null) buf = new byte[1024];
              len = 0;
              while(true)
              {
                  int n = stream.read(buf, len, buf.length - len);
                  if (n < 0) break;
                  len += n;
                  // The buffer doubles as soon as it is full, so the next read always has room;
                  // 1500 bytes read into a 1024-byte buffer end in a 2048-byte array with len
                  // 1500.
                  if (len == buf.length)
                  {
                      byte[] old = buf;
                      buf = new byte[len*2];
                      System.arraycopy(old, 0, buf, 0, len);
                  }
              }
              // The returned array is usually longer than the content, so callers must take the
              // byte count from the length recorded on the resource here.
              resource.setLength(len);
              return buf;
          }

          // read entire content
          if (buf == null || buf.length < len) buf = new byte[len];
          // A reused buffer is kept if it is large enough, so here too the array may be longer
          // than len; only the first len bytes are content.
          for(int off = 0; off < len; )
          {
              int n = stream.read(buf, off, len - off);
              // With a known length, the stream ending early is an error rather than a short
              // result.
              if (n < 0) throw new IOException("Unexpected EOF: " + resource);
              off += n;
          }
          return buf;
        }
        finally
        {
            // The stream is closed on every path, including exceptions, and a failing close is
            // ignored.
            try { stream.close(); } catch (IOException e) {}
        }
    }

  public static String[] parsePath(String path)
  {
    return NreTextUtil.parsePath(path);
  }

  public static String parseName(String path)
  {
    final int last = path.lastIndexOf(Repository.separatorChar);
    // A path without a separator is its own name; a trailing '/' yields an empty name.
    if (last == -1) return path;
    return path.substring(last+1);
  }

  /**
   * Is the aResource child an immediate child of the aResource parent?
   */
  public static boolean isImmediateChild(String parent, String child)
  {
    // first char after the parent prefix should be "/"
    final int parentLen = parent.length();
    // Parent "/a" accepts "/a/b" but not "/a", "/ab" or "/a/b/c"; a parent ending in '/', such as
    // "/", accepts "/x" directly.
    if (!child.startsWith(parent) || 
         child.length() <= parentLen || 
        (child.charAt(parentLen) != Repository.separatorChar &&
         parent.charAt(parentLen-1) != Repository.separatorChar))
      return false;
    
    // need to search for next "/" after the parent prefix
    return (child.indexOf(Repository.separatorChar, parentLen+1) < 0);
  }

  /**
   * Fix any /../ path elements and return a canonical path.  Does NOT assume
   * that the path was a fully formed path relative to the root (may be relative).  
   * Given /lib1/../lib2 return /lib2.  Given /lib1/lib2/.. return /lib1.  This 
   * function can also handle paths that don't start with a '/'.  Given
   * lib1/lib2/../lib3 return /lib1/lib3. Given ../lib1 throw an exception since
   * the ../ can't be resolved.
   */
  public static String makePathCanonical( final String path )
  {
    final String[] parsedPath = parsePath( path );

    for( int i = 0; i < parsedPath.length; ++i )
    {
      if( parsedPath[ i ].equals( ".." ) )
      {
        parsedPath[ i ] = null;
        // Walk back to the nearest element not already cancelled, so "/lib1/lib2/../../lib3"
        // becomes "/lib3"; a ".." with nothing left to cancel throws IllegalArgumentException.
        for( int j = i - 1;; --j )
        {
          if( j < 0 )
          {
            throw new IllegalArgumentException( "Invalid path: " + path );
          }

          if( parsedPath[ j ] != null )
          {
            parsedPath[ j ] = null;
            break;
          }
        }
      }
    }

    // Each surviving element gets a leading '/', so the result is absolute even for a relative
    // input.
    final StringBuffer buf = new StringBuffer( path.length() );
    for( int i = 0; i < parsedPath.length; ++i )
    {
      if( parsedPath[ i ] != null )
      {
        buf.append( '/' ).append( parsedPath[ i ] );
      }
    }

    // Special case for if the first two elements were "stuff/.."
    if( buf.length() == 0 )
    {
      // Every element was cancelled, as in "lib1/..", so the result is the root.
      buf.append( '/' );
    }

    return buf.toString();
  }

  public static String fixPath(String path)
  {
    String result = path;
    // Backslashes become '/'; a leading '/' is then added, and an empty path throws
    // StringIndexOutOfBoundsException at that check.
    if (path.indexOf('\\') >= 0)
      result = path.replace('\\', '/');

    // always add a '/' to the beginning of the path
    if (result.charAt(0) != '/') result = '/' + result;

    // The path always starts with '/' here, so ".." can never sit at index 0 and this test catches
    // any occurrence, including one inside a name such as "a..b".
    if(result.indexOf("..") > 0)
    {
      result = makePathCanonical(result);
    }

    return result;
  }

  public URL getAbsoluteUrl(String spec)
  {
    // Resolution follows java.net.URL rules, so with url "file:/test/foo.jar" the spec "a.xml"
    // gives "file:/test/a.xml"; a malformed result gives null.
    try { return new URL(url, spec); }
    catch (MalformedURLException e) { return null; }
  }

////////////////////////////////////////////////////////////////
// Auditing
////////////////////////////////////////////////////////////////

  public final boolean isTraceOn() { return isTraceOn; }
  
  public final void setTraceOn(boolean traceOn) { isTraceOn = traceOn; }
  
  public void trace(String s) { System.out.println(s); }

  public void trace(String name, String detail)
  {
    System.out.println("[Load " + name + " -> " + detail + "]");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int id;
  private URL url;
  protected boolean isTraceOn = false;
  private Vector listeners = new Vector();
  private AuthorizationDataSource authDataSource;
}
