/*
 * Stand-in for javax.comm.PortInUseException (Java Communications API), which
 * no registry serves: written from its callers in tridium.nre.
 */
package javax.comm;

public class PortInUseException extends Exception
{
  public PortInUseException(String message)
  {
    super(message);
  }
}
