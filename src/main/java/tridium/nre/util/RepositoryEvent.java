/*
 * Carries one repository change notice: the repository, an event id and the affected resource, all
 * fixed when the event is built and read back through getters. The constructor accepts only the
 * TREE_MODIFIED id.
 */
package tridium.nre.util;

import tridium.nre.Repository;
import tridium.nre.Resource;

public class RepositoryEvent
{
  public Repository getRepository()
  {
    return rep;
  }

  public int getId()
  {
    return id;
  }

  public Resource getResource()
  {
    return resource;
  }

  public String getPath()
  {
    // The path is read from the resource on each call rather than stored here, so a null resource
    // makes this throw NullPointerException.
    return resource.getPath();
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  /** Event identifier. */
  public static final int TREE_MODIFIED      = 1;

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */

  public RepositoryEvent(Repository rep, int id, Resource resource)
  {
    // Any other id is rejected, so every event that gets built reports 1 from getId.
    if (id != TREE_MODIFIED)
    {
      throw new IllegalArgumentException("Invalid id: " + id);
    }
    this.rep  = rep;
    this.id   = id;
    this.resource = resource;
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private Repository rep;
  private int      id;
  private Resource resource;

  private String path;
}
