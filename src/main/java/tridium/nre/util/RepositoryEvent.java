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
    return rc;
  }

  public String getPath()
  {
    return rc.getPath();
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

  public RepositoryEvent(Repository rep, int id, Resource rc)
  {
    if (id != TREE_MODIFIED)
    {
      throw new IllegalArgumentException("Invalid id: " + id);
    }
    this.rep  = rep;
    this.id   = id;
    this.rc   = rc;
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private Repository rep;
  private int      id;
  private Resource rc;

  private String path;
}
