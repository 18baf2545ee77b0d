package tridium.nre;

/**
 * Driver is used as a container for native drivers implemented
 * inside the framework.
 *
 */
public abstract class Driver
{
  ////////////////////////////////////////////////////////////////
  // Access 
  ////////////////////////////////////////////////////////////////  
    
  /** 
   * Get the name of this driver module.
   */
  public final String getName() { return name; }
  
  /**
   * Return true if the driver has been loaded.
   */
  public final synchronized boolean isLoaded() { return isLoaded; }
  
  /**
   * Get the Throwable that occurred while 
   * attempting to load the driver.  Returns 
   * null if no load error occurred.
   */
  public final synchronized Throwable getLoadError() { return loadError; }
  
  /**
   * If this DriverModule has not been loaded, then
   * throw a DriverException exception.
   */
  public final synchronized void checkLoaded() throws DriverException
  {
    // Also throws when load() has never been called; the cause passed on is then null.
    if (!isLoaded) 
      throw new DriverException("Load failed", name, loadError);
  }

  ////////////////////////////////////////////////////////////////
  // Load
  ////////////////////////////////////////////////////////////////  
    
  /**
   * Load the driver.  If an error occurs it is posted to the
   * Nre and no exception is thrown.  If the driver is already
   * loaded this method has no effect.
   */
  public final synchronized void load()
  {
    // check load
    if (isLoaded) return;
    
    // perform the load attempt
    try
    {
      // perform the actual load
      doLoad();
      
      // successful load
      isLoaded = true;
      // Clears the error from an earlier failed attempt, since a failed load leaves isLoaded false
      // and a later load() call tries again.
      loadError = null;
    }
    catch(LicenseException e)
    {
      // License failures are posted by their message only, without the stack trace that other
      // failures get.
      Nre.error(e.toString());
      isLoaded = false;
      loadError = e;      
    }
    catch(Throwable e)
    { 
      // Catching Throwable records Errors as well, so no failure of doLoad() escapes load().
      Nre.error("Driver failed to load: " + name, e); 
      isLoaded = false;
      loadError = e;  
    }
  }
    
  /**
   * Subclass hook to perform the actual load of the 
   * driver.  This method is called from Driver.load()
   * if the driver has not previously been loaded.  If 
   * an exception is thrown, it is posted to the Nre and 
   * no exception is thrown to the caller of load().
   */
  protected void doLoad() throws Exception
  {
  }
    
  /**
   * Load a native library by name through the platform.
   * This method should be called from doLoad() when
   * your doLoad() will load a native library.
   */
  protected void loadLibrary(String name)
  {
    Nre.platform().loadLibrary(name);
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////  
    
  protected Driver(String name)
  {
    this.name = name;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String name;      // driver name
  /**
   * Read and written only inside synchronized methods, so it is guarded by this object's lock.
   */
  private boolean isLoaded; // has this driver been loaded already
  private Throwable loadError; // any error while attempting to load
}
