package tridium.nre;

/**
 * DriverException is the exception thrown when a driver
 * has not been loaded.
 *
 */
public class DriverException
  extends RuntimeException
{ 
  public Throwable getLoadError() { return loadError; }
  
  public DriverException(String msg, String name) { this(msg, name, null); } 
  public DriverException(String msg, String name, Throwable loadError) 
  { 
    // The driver name is appended in brackets, e.g. "Load failed [comm]".
    super(msg+" ["+name+"]");
    this.loadError = loadError;
  }
  
  private Throwable loadError; // cause for failed load
}
