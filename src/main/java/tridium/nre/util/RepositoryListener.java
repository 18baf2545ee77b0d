/*
 * Callback that receives a RepositoryEvent when a repository tree is modified.
 */
package tridium.nre.util;

public interface RepositoryListener
{
  public void treeModified(RepositoryEvent e);
}
