/*
 * Pairs a Resource's metadata with an InputStream over its content, and hands both to
 * Repository.readContent when the bytes are wanted.
 */
package tridium.nre;

import java.io.IOException;
import java.io.InputStream;

/**
 * ResourceAndContent models both metadata (Resource) and  
 * content (InputStream) at the same time.
 */
public class ResourceAndContent
{
  public final Resource getResource()
  {
    return rc;
  }
  
  public final InputStream getInputStream()
  {
    return in;
  }

  public byte[] readContent()
    throws IOException
  {
    return Repository.readContent(rc, in);
  }
  
  public byte[] readContent(byte[] arrayForReuse)
    throws IOException
  {
    // Same as readContent() but also passes a caller-supplied array along to
    // Repository.readContent.
    return Repository.readContent(rc, in, arrayForReuse);
  }

  public String toString()
  {
    return rc.toString() + ", content: " + in;
  }

  public ResourceAndContent(Resource rc, InputStream in)
  {
    this.rc = rc;
    this.in = in;
  }

  private Resource rc;
  private InputStream in;
}
