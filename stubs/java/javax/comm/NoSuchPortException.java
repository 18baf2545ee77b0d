/*
 * Stand-in for javax.comm.NoSuchPortException (Java Communications API), which
 * no registry serves: written from its callers in tridium.nre.
 */
package javax.comm;

public class NoSuchPortException extends Exception
{
  public NoSuchPortException(String message)
  {
    super(message);
  }
}
