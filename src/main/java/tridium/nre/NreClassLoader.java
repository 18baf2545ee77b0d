/*
 * Loads classes by asking the system class loader first and, if that fails, reading the class
 * bytes from the repository given at construction and defining them from one shared byte buffer.
 * Each loaded class is cached by name, so later calls skip both lookups. Resource streams come
 * from the same repository, while getResource only prints the name and returns null.
 */
package tridium.nre;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * NreClassLoader loads classes from the system class
 * loader or, failing that, from a repository.
 */
public class NreClassLoader
  extends ClassLoader
{
  
  /**
   * Synchronized because the cache and the shared buffer are used by every load.
   */
  public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
  {
    Class c = (Class)cache.get(name);
    if (c == null)
    {
      // check core classes via primordial Java class loader
      try
      {
        c = findSystemClass(name);
      }
      catch(ClassNotFoundException e)
      {
      }
      
      // otherwise try a resource in the boot repository
      if (c == null)
      {
        // convert name to path
        StringBuffer path = new StringBuffer(name.length()+10);
        // For example, "a.b.C" becomes "/a/b/C.class".
        path.append('/');
        for(int i=0; i<name.length(); ++i)
        {
          char ch = name.charAt(i);
          if (ch == '.') path.append('/');
          else           path.append(ch);
        }
        path.append(".class");
        
        // now attempt to load the resource
        String cpath = path.toString();
        int len;
        ResourceAndContent r;
        try
        {
          r = repository.getResourceAndContent(cpath);
          if (!r.getResource().exists()) throw new ClassNotFoundException(name);
          // The array returned here is kept as the buffer for later loads.
          buffer = r.readContent(buffer);
          // Only the first len bytes are defined, since the rest of the buffer can still hold
          // bytes from an earlier class.
          len = (int)r.getResource().getLength();
        }
        catch(ClassNotFoundException e)
        {
          // A missing class is rethrown without a stack trace. Any other failure is printed and
          // wrapped below.
          throw e;
        }
        catch(Exception e)
        {
          e.printStackTrace();
          throw new ClassNotFoundException(e.toString() + ": " + name);
        }
         
        c = defineClass(name, buffer, 0, len);
      }
      
      // add to local cache
      cache.put(name, c);
    }
    
    if (resolve)
      resolveClass(c);
    
    return c;
  }
  
  public URL getResource(String name)
  {
    System.out.println("???? LOAD RESOURCE: " + name);
    return null;
  }
  
  public InputStream getResourceAsStream(String name)
  {
    try
    {
      ResourceAndContent r = repository.getResourceAndContent(name);
      return r.getInputStream();
    }
    catch(IOException e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  protected void trace(String msg)
  {
    System.out.println(msg);
  }
  
  public NreClassLoader(Repository repository)
  {
    this.repository = repository;
  }
  
  private Hashtable cache = new Hashtable();
  /**
   * Reused across loads, so it is only safe to touch inside the synchronized loadClass.
   */
  private byte[] buffer = new byte[65000];
  private boolean isTraceOn;
  private Repository repository;
 
}
