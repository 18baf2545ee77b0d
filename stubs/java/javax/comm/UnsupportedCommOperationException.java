/*
 * Stand-in for javax.comm.UnsupportedCommOperationException (Java Communications API), which
 * no registry serves: written from its callers in tridium.nre.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
  public UnsupportedCommOperationException(String message)
  {
    super(message);
  }
}
