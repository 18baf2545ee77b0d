package tridium.nre;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import tridium.nre.drivers.CcnDriver;
import tridium.nre.drivers.LicenseDriver;
import tridium.nre.drivers.PowerDriver;
import tridium.nre.drivers.SocketDriver;
import tridium.nre.drivers.SysMonDriver;
import tridium.nre.drivers.TCommDriver;
import tridium.nre.drivers.TimersDriver;
import tridium.nre.drivers.WatchdogDriver;
import tridium.nre.drivers.WindowDriver;
import tridium.nre.jar.JarFile;
import tridium.nre.util.MimeType;
import tridium.nre.util.NreTextUtil;

/**
 * Platform implements the platform specific APIs required
 * to interface with the specific host machine that NRE is
 * running on.
 *
 */
public abstract class Platform
{

  /**
   * System dependent dir separator
   */
  protected static final String sep = File.separator;

  /**
   * System dependent dir separator
   */
  protected static final char sepChar = File.separatorChar;

  /**
   * Platform installation home.
   */
  protected String home  = ".";

  /**
   * Home directory for current project.
   */
  protected String projHome  = ".";

/////////////////////////////////////////////////////////////////
// Platform Properties
/////////////////////////////////////////////////////////////////

  /**
   * Properties by which this object was initialized.
   */
  protected Properties driverProps = new Properties();

  /**
   * Return the specified driver property.  Drivers
   * are installed via the "driver.xxx" property where "xxx"
   * is the system name of the the driver.  The driver
   * property's value must be the name of a Driver class.
   */
  public final String getDriverProperty(String name)
  {
    // Returns null when the property is absent; driverProps starts empty.
    return driverProps.getProperty(name);
  }

  /**
   * Default properties file location is
   * "nre/lib/system.properties" under the platform
   * home directory.
   */
  public File getSystemPropertiesFile()
  {
    return new File( home(), "nre"+File.separator+"lib"+File.separator+"system.properties");
  }

  /**
   * Default time Properties file in nre/lib.
   */
  public File getTimePropertiesFile()
  {
    return new File( home(), "nre"+File.separator+"lib"+File.separator+"time.properties");
  }



/////////////////////////////////////////////////////////////////
// Drivers
/////////////////////////////////////////////////////////////////

  /**
   * Get a driver by its system name.  If the driver
   * hasn't been loaded yet for this platform, then create
   * that instance of Driver and load it.  Throw a
   * DriverException if there is any problem.
   */
  public Driver getDriver(String systemName)
         throws DriverException
  {
    // Serialized on the drivers table so two threads requesting the same driver for the first time
    // cannot both install it; installDriver takes the same monitor again, which Java allows.
    synchronized(drivers)
    {
      Driver driver = (Driver)drivers.get(systemName);
      if (driver == null) return installDriver(systemName);
      driver.checkLoaded();
      return driver;
    }
  }

  /**
   * Install a new driver by its systemName.
   * Attempt to create a concrete instance of
   * the Driver and then add it to our table.  Throw a
   * DriverException if any problem.  Typically
   * this method is only called from getDriver.
   */
  protected final Driver installDriver(String systemName)
         throws DriverException
  {
    synchronized (drivers)
    {
      Driver driver = null;
      try
      {
        String className = driverProps.getProperty("driver."+systemName);
        // A missing "driver.<name>" property leaves driver null and ends in "Not found"; the class
        // name is trimmed so trailing spaces in the properties file are tolerated.
        if (className != null) driver = (Driver)Class.forName(className.trim()).newInstance();
      }
      catch (Throwable e)
      {
        // Class lookup, instantiation and the cast to Driver all fail here and are wrapped as
        // "Find failed".
        throw new DriverException("Find failed", systemName, e);
      }

      if (driver == null) throw new DriverException("Not found", systemName);
      // Stored under the driver's own name while getDriver looks up systemName, so the two must
      // match for the cached instance to be found on later calls.
      drivers.put(driver.getName(), driver);
      // The entry is added before load, so if load or checkLoaded throws, the instance stays in
      // the table and later getDriver calls reach checkLoaded instead of reinstalling.
      driver.load();
      driver.checkLoaded();
      return driver;
    }
  }

  // Standard drivers
  public TimersDriver timers() throws DriverException
  {
    // Lazy cache that is not synchronized; a race only repeats the getDriver call, which is
    // serialized on the drivers table.
    if (timers == null) timers = (TimersDriver)getDriver("timers");
    return timers;
  }
  public LicenseDriver license() throws DriverException
  {
    if (license == null) license = (LicenseDriver)getDriver("license");
    return license;
  }
  public TCommDriver comm() throws DriverException
  {
    if (comm == null) comm = (TCommDriver)getDriver("comm");
    return comm;
  }
  public PowerDriver power() throws DriverException
  {
    if (power == null) power = (PowerDriver)getDriver("power");
    return power;
  }

  public WindowDriver window() throws DriverException
  {
    if (window == null) window = (WindowDriver)getDriver("window");
    return window;
  }

  public synchronized SysMonDriver sysmon() throws DriverException
  {
    if (sysmon == null) sysmon = (SysMonDriver)getDriver("sysmon");
    return sysmon;
    }
  
  public synchronized CcnDriver ccn() throws DriverException
  {
    if (ccn == null) ccn = (CcnDriver)getDriver("ccn");
    return ccn;
  }
  
  public synchronized SocketDriver socket() throws DriverException
  {
    if (socket == null) socket = (SocketDriver)getDriver("socket");
    return socket;
  }

  public synchronized WatchdogDriver watchdog() throws DriverException
  {
    if (watchdog == null) watchdog = (WatchdogDriver)getDriver("watchdog");
    return watchdog;
  }

  /**
   * Lookup table to drivers with string keys.
   */
  private Hashtable drivers = new Hashtable(21);

  // Standard drivers
  private LicenseDriver license;
  private TimersDriver timers;
  private PowerDriver power;
  private SysMonDriver sysmon;
  private CcnDriver ccn;
  private TCommDriver comm;
  private WindowDriver window;
  private SocketDriver socket;
  private WatchdogDriver watchdog;

/////////////////////////////////////////////////////////////////
// JAR Files
/////////////////////////////////////////////////////////////////

  /**
   * Get the ordered list of current JAR files.
   */
  public final JarFile[] getJarFiles() { return jarFiles; }

  /**
   * Load the JAR files in the specified directories.
   * Ignore files without a .jar or .zip extension, and
   * any files that can't be opened as JAR files.
   */
  protected final void loadJarFiles(File[] dirs)
  {
    Vector vec = new Vector();
    for(int i=0; i<dirs.length; ++i)
    {
      File dir = dirs[i];
      // Null directory entries are skipped; dir.list returns null for a path that is not a
      // readable directory, which the inner loop guard handles.
      if (dir == null) continue;
      String[] files = dir.list();
      for(int j=0; files != null && j<files.length; ++j)
      {
        // Suffix match is case sensitive, so ".JAR" files are ignored.
        if (files[j].endsWith(".jar") || files[j].endsWith(".zip"))
        {
          // In core-only mode only file names beginning with "core" are loaded.
          if (Nre.isCoreOnly() && !files[j].startsWith("core")) continue;

          File file = new File(dir, files[j]);
          // A file that cannot be opened as a jar is printed and skipped; it never reaches
          // jarFiles.
          try { vec.addElement(new JarFile(file)); }
          catch(Exception e) { System.out.println("Invalid jar: " + file); }
        }
      }
    }
    // Order follows the dirs array, then File.list order within each directory, which java.io.File
    // does not guarantee; that order decides which jar wins an equal-release tie in
    // verifyJarFiles.
    jarFiles = new JarFile[vec.size()];
    vec.copyInto(jarFiles);
  }

  /**
   * Verify the JAR file attributes and update the internal
   * list of jarFiles to only the set of verified Niagara
   * JAR files with no duplicates.  Also prune any modules that
   * aren't loadable due to dependencies
   */
  public void verifyJarFiles()
  {
    // Requires loadJarFiles to have run first: jarFiles is assigned only there and at the end of
    // this method, so calling this earlier throws NullPointerException.
    int jarLen = jarFiles.length;

    // load module names and releases into parallel arrays
    // for speedy access below
    boolean[] ok             = new boolean[jarLen];
    String[] names           = new String[jarLen];
    Release[] releases       = new Release[jarLen];
    String[] dependencies    = new String[jarLen];
    Vector deps              = new Vector();
    Vector reports           = new Vector();
    for(int i=0; i<jarLen; ++i)
    {
      // Placeholder name used in the report when reading the attributes throws before the module
      // name is known.
      String modName = "???";
      Release modRelease = null;
      JarFile curJar = jarFiles[i];
      try
      {
        // A jar that is not a Niagara module keeps ok[i] false but is not nulled, so the later
        // passes skip it and the final copy still keeps it in jarFiles.
        if (!curJar.isNiagaraModule()) continue;

        modName        = curJar.getNiagaraModuleName();
        modRelease     = curJar.getNiagaraModuleRelease();
        String modDeps = curJar.getNiagaraModuleDependencies();

        // A module missing any of the three attributes is reported and dropped; only fully
        // described modules get ok[i] set and their parallel array slots filled.
        if (modName == null)
        {
          genReport(reports, modName, modRelease, curJar, "Missing Niagara-Module-Name");
          jarFiles[i] = null;
        }
        else if (modRelease == null)
        {
          genReport(reports, modName, modRelease, curJar, "Missing Niagara-Module-Release");
          jarFiles[i] = null;
        }
        else if (modDeps == null)
        {
          genReport(reports, modName, modRelease, curJar, "Missing Niagara-Module-Dependencies");
          jarFiles[i] = null;
        }
        else
        {
          ok[i] = true;
          names[i] = modName;
          releases[i] = modRelease;
          dependencies[i] = modDeps;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        genReport(reports, modName, modRelease, curJar, "Exception verifying attributes: " + e);
        jarFiles[i] = null;
      }
    }

    // now handle obsoletion stuff
    for(int i=0; i<jarLen; ++i)
    {
      if (!ok[i]) continue;
      if (jarFiles[i] == null) continue;

      // Pairwise check among modules with the same name; the lower release is dropped. On equal
      // releases compareTo is 0, so the later jar (j) is dropped and the earlier one in load order
      // survives. Example: A 1.0 at 0, A 2.0 at 1, A 1.5 at 2 gives 0 dropped by 1, then 2 dropped
      // by 1.
      for(int j=i+1; j<jarLen; ++j)
      {
        if (!ok[j]) continue;
        if (jarFiles[j] == null) continue;

        JarFile iFile     = jarFiles[i];
        JarFile jFile     = jarFiles[j];
        String iName      = names[i];
        String jName      = names[j];

        if (!iName.equals(jName)) continue;

        Release iRelease  = releases[i];
        Release jRelease  = releases[j];
        if (iRelease.compareTo(jRelease) < 0)
        {
          genReport(reports, iName, iRelease, iFile,
            "Obsoleted by: " + jRelease + " [" + jFile + "]");
          jarFiles[i] = null;
          // Jar i is gone, so comparing it with further entries is pointless; the surviving jar j
          // is compared with the rest when the outer loop reaches it.
          break;
        }
        else
        {
          genReport(reports, jName, jRelease, jFile,
            "Obsoleted by: " + iRelease + " [" + iFile + "]");
          jarFiles[j] = null;
        }
      }
    }

    // now check dependencies and prune
    for(int i=0; i<jarLen; ++i)
    {
      JarFile curJar = jarFiles[i];
      if (!ok[i]) continue;
      if (curJar == null) continue;

      String modName = names[i];
      Release modRelease = releases[i];
      try
      {
        // The deps vector is reused for every module and must be cleared before each parse.
        deps.removeAllElements();
        ModuleDependency.parseList(dependencies[i], deps);
        boolean allDeps = true;
        for(int j=0; j<deps.size(); ++j)
        {
          // check if this dep is satisfied
          ModuleDependency dep = (ModuleDependency)deps.elementAt(j);
          boolean depOk = false;
          for(int k=0; k<jarLen; ++k)
          {
            if (!ok[k]) continue;
            if (jarFiles[k] == null) continue;
            // Only modules that passed the attribute check and survived obsoletion and earlier
            // pruning can satisfy a dependency.
            if (dep.isSatisfied(names[k], releases[k]))
            {
              depOk = true;
              break;
            }
          }
          if (!depOk)
          {
            allDeps = false;
            // Every unmet dependency is reported, not just the first, before the module is
            // dropped.
            genReport(reports, modName, modRelease, curJar, "Missing dependency: " + dep);
          }
        }
        if (!allDeps) jarFiles[i] = null;
      }
      catch(Exception e)
      {
        // A module whose dependency list fails to parse is logged but not removed.
        Nre.error("Failed to verify dependencies: " + modName, e);
      }
    }

    // update our jar files array
    moduleReports = new ModuleReport[reports.size()];
    reports.copyInto(moduleReports);
    // Reuses deps to collect the surviving jars, keeping their original order.
    deps.removeAllElements();
    for(int i=0; i<jarLen; ++i)
      if (jarFiles[i] != null)
        deps.addElement(jarFiles[i]);
    jarFiles = new JarFile[deps.size()];
    deps.copyInto(jarFiles);
  }

  private final void genReport(Vector reports, String name, Release release, JarFile file, String desc)
  {
    ModuleReport report = new ModuleReport(name, release, file.toString(), desc);
    reports.addElement(report);
    System.out.println(report);
  }

  public ModuleReport[] getModuleReports() { return moduleReports; }

  /**
   * List of current JAR files.
   */
  private JarFile[] jarFiles;

  /**
   * Module reports generated during JAR verification.
   */
  private ModuleReport[] moduleReports;

/////////////////////////////////////////////////////////////////
// Boot
/////////////////////////////////////////////////////////////////

  /**
   * Dump the command line usage of this platform to the console.
   */
  public void dumpUsage()
  {
    println("");
    println("Niagara Runtime Environment");
    println("");
    println("  nre [-options] <platform> <main> [args...]");
    println("");
    dumpCommonOptions();
    println("  -sysloader    use the primordial class loader");
  }

  /**
   * Dump common command line options for all platforms
   * to the console.
   */
  protected void dumpCommonOptions()
  {
    println("where options include:");
    println("  -help         print out this message");
    println("  -vm           print out nre virtual machine info");
    println("  -version      print out the nre version info");
    println("  -hostid       print your machine's host id");
    println("  -licenses     dump installed licenses");
    println("  -vrl          verbose resource loader");
    println("  -find <rc>    find a resource and report on it");
    println("  -coreOnly     load core modules only (faster & smaller)");
  }

  /**
   * Dump the virtual machine settings to the console.
   */
  public void dumpVm()
  {
    println("");
    println("Niagara Runtime Environment");
    println("  hostId:          " + getHostId());
    println("  java.version:    " + System.getProperty("java.version"));
    println("  java.vendor:     " + System.getProperty("java.vendor"));
    println("  java.compiler:   " + System.getProperty("java.compiler"));
    Enumeration en = System.getProperties().keys();
    while(en.hasMoreElements())
    {
      String key = (String)en.nextElement();
      // Only java.vm.* keys are listed, minus the java.vm.specification.* ones.
      if (key.startsWith("java.vm.specification")) continue;
      if (!key.startsWith("java.vm")) continue;
      // Pads the key to line values up with the fixed labels above; "java.vm.name" is 12
      // characters and gets 3 spaces plus one.
      println("  "+key+":"+NreTextUtil.getSpaces(15-key.length())+' ' +
          System.getProperty(key));
    }
    println("  timeZone:        " + TimeZone.getDefault().getID());
    println("  nre:             " + "2.301.535.v1");
  }

  /**
   * Dump the version of this platform and all installed
   * modules to the console.
   */
  public void dumpVersion()
  {
    dumpVm();
    Module[] list = Nre.modules();
    for(int i=0; i<list.length; ++i)
    {
      Module module = list[i];
      String line = "  " + module.getName() + ": ";
      while(line.length() < 19) line = line + ' ';
      println(line + module.getRelease());
    }
  }

  /**
   * Modules which require native methods must override
   * this method and use their own implementation of loadLibrary.
   */
  public void loadLibrary(String name)
  {
    System.loadLibrary(name);
  }
  
/////////////////////////////////////////////////////////////////
// FileSystem
/////////////////////////////////////////////////////////////////

  /**
   * Return the installation root directory of this platform.
   */
  public String home() { return home; }

  /**
   * Return if NRE is running on a flash file system.
   */
  public boolean isFlashFileSystem() { return false; }

  /**
   * Get the available usable disk space in bytes.
   * By default this is Long.MAX_VALUE.
   */
  public long getAvailableDiskSpace() { return Long.MAX_VALUE; }

  /**
   * Get the reserved usable disk space for the spooler.
   */
  public long getReservedDiskSpace() { return 0; }

  /**
   * Return if NRE is running on VxWorks.
   */
  public boolean isVxWorks() { return false; }

  /**
   * Get the file resource margin for all lifecycle spoolers.
   * This is the number of available free data blocks to subtract from the quota
   * when checking for low resources in lifecycle checking.
   */
  public int getLifecycleResourceMargin() { return Integer.MAX_VALUE; }

  /**
   * Set the current project directory as a subdirectory to platform home.
   * All station config file requests will now be relative to this project
   * sub-directory until restart or the next call to setProject.
   * Throw IllegalArgumentException if the name contains a "/" or a "\"
   */
  public void setProject(String dir)
  {
    // Rejecting both separators keeps the project a single directory level under stations; a null
    // dir throws NullPointerException.
    if(dir.indexOf('/') >= 0 ) {
      throw new IllegalArgumentException("Invalid project directory: "+dir);
    }
    if(dir.indexOf('\\') >= 0 ) {
      throw new IllegalArgumentException("Invalid project directory: "+dir);
    }
    // home is joined without adding a separator; the result ends with sep so config file names can
    // be appended directly.
    projHome = home+"stations"+sep+dir+sep;
  }

  /**
   * Returns the current platform project home directory.
   * All station config directories will be relative to this.
   * A string is always returned.
   */
  public String project() { return projHome; }

  /**
   * Returns ${project()}/config.db
   */
  public String projectConfigDb()
  {
    return projHome + "config.db";
  }

  /**
   * Returns ${project()}/config.sns
   */
  public String projectConfigSns()
  {
    return projHome + "config.sns";
  }

  /**
   * Returns ${project()}/config.xml
   */
  public String projectConfigXml()
  {
    return projHome + "config.xml";
  }

  /**
   * Return ${project()}/mail
   */
  public String projectMail()
  {
    return projHome + "mail"+sep;
  }

  /**
   * Return the config file for the specified kind
   * (0 = sns, 1 = db, 2 = xml).
   * If the specified kind is not predefined,
   * then throw IllegalArgumentException.
   */
  public String projectConfig(int kind)
  {
    switch(kind)
    {
      case Nre.SNS: return projectConfigSns();
      case Nre.DB: return projectConfigDb();
      case Nre.XML: return projectConfigXml();
    }
    // Any kind other than the three constants throws with no message.
    throw new IllegalArgumentException();
  }

  /**
   * Returns platform home installations dir plus a specified
   * project sub-folder path, always with a trailing separator.
   */
  public String project(String path)
  {

    // Accepts '/' on every platform, strips one leading separator and ensures a trailing one.
    // Example on Windows: "/a/b" becomes "a\b\", giving home + "stations\a\b\". An empty path
    // throws StringIndexOutOfBoundsException.
    path = path.replace('/', sepChar);
    if( path.charAt(0) == sepChar )
      path = path.substring( 1 );
    if( path.charAt(path.length()-1) != sepChar )
      path += sepChar;
    return home+"stations"+sep+path;
  }

  /**
   * Returns base config directory for a specified
   * project under platform home installations dir.
   */
  public String projectConfigBase(String path)
  {
    // No trailing separator is added after "config".
    return project(path)+"config";
  }

  /**
   * Returns ${project(path)}/config.db
   */
  public String projectConfigDb(String path)
  {
    return project(path)+"config.db";
  }

  /**
   * Returns ${project(path)}/config.sns
   */
  public String projectConfigSns(String path)
  {
    return project(path)+"config.sns";
  }

  /**
   * Returns ${project(path)}/config.xml
   */
  public String projectConfigXml(String path)
  {
    return project(path)+"config.xml";
  }

  /**
   * Return the config file for a project name for the specified
   * kind (0 = sns, 1 = db, 2 = xml).
   * Throws IllegalArgumentException if the specified kind is not predefined.
   */
  public String projectConfig(String projectname, int kind)
  {
    switch(kind)
    {
      case Nre.SNS: return projectConfigSns(projectname);
      case Nre.DB: return projectConfigDb(projectname);
      case Nre.XML: return projectConfigXml(projectname);
    }
    throw new IllegalArgumentException(projectname);
  }

  /**
   * Get the URL of the boot repository.
   */
  public URL getBootRepositoryUrl()
    throws MalformedURLException
  {
      return new URL("file", "", home);
  }

/////////////////////////////////////////////////////////////////
// Modules
/////////////////////////////////////////////////////////////////

  /**
   * Instantiate the installed Module instances.
   */
  public Hashtable loadModules()
  {
    return loadModulesFromJars();
  }

  /**
   * Check the installed JAR files for the Niagara-Module-Class
   * attribute to determine the Java class name of each Module.
   */
  protected Hashtable loadModulesFromJars()
  {
    Hashtable table = new Hashtable(50);
    try
    {
      // Requires jarFiles to be set; jars without Niagara-Module-Class are skipped.
      for(int i=0; i<jarFiles.length; ++i)
      {
        String classname = jarFiles[i].getNiagaraModuleClass();
        if (classname == null) continue;
        try
        {
          // A missing class is skipped silently; any other failure is logged and leaves that
          // module out of the table.
          Module module = (Module)Nre.loadClass(classname).newInstance();
          module.init();
          // Modules reporting the same name overwrite earlier ones in the table.
          table.put(module.getName(), module);
        }
        catch(ClassNotFoundException e)
        {
          continue;
        }
        catch(Throwable e)
        {
          Nre.error("Loading module: " + classname + ": " + e);
        }
      }
      // postInit runs only after every module has had init, in Hashtable enumeration order; an
      // exception here stops the remaining postInit calls but the table is still returned.
      for(Enumeration e = table.elements(); e.hasMoreElements(); )
        ((Module)e.nextElement()).postInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return table;
  }

  /**
   * Instantiate the modules listed in a file.  The file
   * contains one module Java class name per line.  Lines
   * starting with a '#' are skipped.  If a given module
   * class doesn't exist then silently skip it.  If any
   * error occurs instantiating one of the modules, then
   * Nre.error().
   */
  protected Hashtable loadModulesFromListing(File listing)
  {
    Hashtable table = new Hashtable(50);
    BufferedReader in = null;
    try
    {
      in = new BufferedReader(new FileReader(listing));
      String line;
      while ((line = in.readLine()) != null)
      {
        line = line.trim();
        // After trimming, blank lines, one-character lines and "#" comments are skipped.
        if (line.length() < 2 || line.startsWith("#")) continue;
        // Core-only mode keeps only class names starting with "tridium.".
        if (Nre.isCoreOnly() && !line.startsWith("tridium.")) continue;

        String name = line;
        try
        {
          Module module = (Module)Nre.loadClass(name).newInstance();
          module.init();
          table.put(module.getName(), module);
        }
        catch(ClassNotFoundException e)
        {
          continue;
        }
        catch(Throwable e)
        {
          Nre.error("Loading module: " + name + ": " + e);
        }
      }
      for(Enumeration e = table.elements(); e.hasMoreElements(); )
        ((Module)e.nextElement()).postInit();
    }
    catch (Exception e)
    {
      Nre.error("Cannot load modules", e);
    }
    finally
    {
      // The reader is closed even when loading fails; an error on close is ignored.
      if (in != null) try { in.close(); } catch (IOException e) {}
    }
    return table;
  }

  public void signalEvent(int what) {}

  public void testError() {}

/////////////////////////////////////////////////////////////////
// Mime Types
/////////////////////////////////////////////////////////////////

  /**
   * Get the MIME type from the specified file extension.
   */
  public MimeType getMimeType(String ext, MimeType def)
  {
    // Loaded on first call and not synchronized; a null extension still triggers the load before
    // returning def.
    if (mimeTypes == null) initMimeTypes();
    if (ext == null) return def;
    // Keys are lowercased both when loaded and when looked up, so matching is case insensitive.
    MimeType mt = (MimeType)mimeTypes.get(ext.toLowerCase());
    if (mt != null) return mt;
    return def;
  }

  private final void initMimeTypes()
  {
    try
    {
      // Assigned before the file is read, so a failed load leaves an empty table and is never
      // retried.
      mimeTypes = new Hashtable();
      Properties props = new Properties();
      FileInputStream in = new FileInputStream(home+"/nre/lib/mime.properties");
      try
      {
        props.load(in);
      }
      finally
      {
        in.close();
      }

      for(Enumeration v = props.keys(); v.hasMoreElements(); )
      {
        String ext = (String)v.nextElement();
        String val = (String)props.get(ext);
        try {
          MimeType mt = new MimeType(val);
          mimeTypes.put(ext.toLowerCase(), mt);
        }
        catch(Exception e) { Nre.warning("Invalid mime type: " + val + " [." + ext + "]"); }
      }
    }
    catch(Exception e) { Nre.warning("Failed to load mime types", e); }
  }

  protected Hashtable mimeTypes;

/////////////////////////////////////////////////////////////////
// Clock
/////////////////////////////////////////////////////////////////

  /**
   * Return the number of elapsed milliseconds since
   * some arbitrary timestamp. Use for calculating elapsed
   * time.  By default this is System.currentTimeMillis().
   * Subclasses may reimplement this method.
   */
  public long ticks() { return System.currentTimeMillis(); }

  /**
   * Set the system clock to the specified time in milliseconds
   * since midnight 01/01/1970 UTC.  Unsupported by default.
   */
  public void setSystemTime(long newTime) { throw new IllegalStateException("unsupported"); }

  /**
   * Return the milliseconds of the last modification for the
   * specified file name, or -1 if file does not exist.
   */
  public long lastModified(String resource)
  {
    File file = new File(resource);
    // Returns -1 for a missing file so it is not confused with File.lastModified's 0.
    if (!file.exists()) return -1;
    return file.lastModified();
  }

/////////////////////////////////////////////////////////////////
// Runtime
/////////////////////////////////////////////////////////////////

  /**
   * Return the specified environment variable.
   * Unsupported by default.
   */
  public String getenv(String what) { throw new IllegalStateException("unsupported"); }

  /**
   * Execute the specified command and wait for it to
   * complete.  Unsupported by default.
   */
  public int system(String parm) { throw new IllegalStateException("unsupported"); }

  /**
   * Return the host id.  Unsupported by default.
   */
  public String getHostId() { throw new IllegalStateException("unsupported"); }

  /**
   * Dump the current state of threads.
   */
  public void dumpThreads()
  {
    System.out.println("dumpThreads not implemented");
  }

  /**
   * Dump the current lock states of Java monitors.
   */
  public void dumpMonitors()
  {
    System.out.println("dumpMonitors not implemented");
  }

  /**
   * See if this platform is not restartable such as what can
   * occur if running as a service.
   */
  public boolean isRestartable() { return true; }

  /**
   * Restart this Java virtual machine by exiting with code 72.
   */
  public void restart()
  {
    // System.exit does not return; shutdown hooks run before the JVM ends with status 72.
    System.exit(72);
  }

  /**
   * Reboot the host machine.
   *
   */
  public void reboot()
  {
    throw new IllegalStateException("unsupported");
  }

/////////////////////////////////////////////////////////////////
// Property Locks
/////////////////////////////////////////////////////////////////

  /**
   * Attempt to put a file system lock on the specified file.
   * This is used to make sure that two processes don't
   * access the same property file.  Does nothing by default.
   */
  public void lock(File file, String filename) throws IOException
  {
    return;
  }

  /**
  * Release file system lock.
  */
  public void unlock(File file) throws IOException
  {
    return;
  }

  /**
   * Set file system read-only attribute
   */
  public void setReadOnly(File file, boolean readOnly) throws IOException
  {
    return;
  }

/////////////////////////////////////////////////////////////////
// ServerSide
/////////////////////////////////////////////////////////////////


  /**
   * Perform any post installation steps.
   */
  public void postInstall() throws Exception
  {
    LicenseDriver.genTemp();
  }

/////////////////////////////////////////////////////////////////
// Digest
/////////////////////////////////////////////////////////////////

  /**
   * Digest a password.  Unsupported by default.
   */
  public byte[] digest(byte[] pw) { throw new IllegalStateException("unsupported"); }

/////////////////////////////////////////////////////////////////
// Misc
/////////////////////////////////////////////////////////////////

  /**
   * Callback hook from station for any platform
   */
  public void stationStarted() {}

  /**
   * Log an event to the system event log.
   */
  public void logEvent(String message) { throw new IllegalStateException("unsupported"); }

  /**
   * Perform immediate controlled shutdown.
   */
  public void shutdown() { throw new IllegalStateException("unsupported"); }

  /**
   * Ping a machine in order to check whether it is online.
   */
  public boolean ping(String address, int timeoutSeconds) { throw new IllegalStateException("unsupported"); }

  public void setRs485Mode(String comPort, boolean enable) { throw new IllegalStateException("unsupported"); }

  /**
   * Set the time of day (in seconds of the day) at which this
   * machine should perform special runtime maintenance.
   * Does nothing by default.
   */
  public void setTimeOfDay(int secofday) { }

  /**
   * Generate a pseudo random seed to initialize the {code}java.util.Random{endcode}
   * number generator.
   */
  public byte[] seed()
  {
    Vector deltas = new Vector(32);
    Random delta = new Random();

    long now = System.currentTimeMillis();
    Runtime rt = Runtime.getRuntime();
    long mem1 = rt.freeMemory();
    long mem2 = rt.totalMemory();

    // low order byte of seed
    deltas.addElement(new Byte((byte)( now & 0xFF)));

    // byte mixed from now and freeMem
    delta.setSeed(now^mem1);
    // nextInt()%2 is -1, 0 or 1; a shift of -8 uses only the low five bits of the count, so it
    // acts as a shift by 24.
    deltas.addElement(new Byte((byte)(now^(mem1&(0xFF<<8*(delta.nextInt()%2))))));

    // 26 bytes of algorithmic determinism
    for(int i = 0; i < 26; ++i)
    {
      delta.setSeed(delta.nextLong());
      long temp = delta.nextLong();
      // nextInt()%4 ranges from -3 to 3; negative shift counts wrap the same way, so -8 acts as
      // 24, -16 as 16 and -24 as 8.
      deltas.addElement(new Byte((byte)(temp^(0xFF<<8*(delta.nextInt()%4)))));
    }

    // 4 bytes derived from a value seeded with totalMemory
    delta.setSeed(delta.nextLong()^now^mem2);
    int temp = delta.nextInt();
    for(int i = 0; i < 4; ++i)
    {
      deltas.addElement(new Byte((byte)(temp^(0xFF<<8*i))));
    }

    deltas.trimToSize();
    // Always 32 bytes: 1 + 1 + 26 + 4 entries.
    byte[] seed = new byte[deltas.size()];

    // Each pass overwrites every slot with a byte drawn, with replacement, from deltas.
    for(int i = 0; i < 4; ++i) // randomly select 4 times
                                 // to shuffle any deterministic bytes above
      for(int j = 0; j < deltas.size(); ++j)
      {
        delta.setSeed(delta.nextLong());
        // nextInt()%32 lies in -31..31, so Math.abs always gives a valid index and never meets
        // Integer.MIN_VALUE.
        seed[j] = ((Byte)deltas.elementAt(
          Math.abs(delta.nextInt()%deltas.size()))).byteValue();
      }

    return seed;
  }

/////////////////////////////////////////////////////////////////
// Platform
/////////////////////////////////////////////////////////////////

  protected Platform() {}

  // get the localhost by default
  public InetAddress getLocalHost()
  {
    try
    {
      // Any failure is printed and null returned, so callers must handle null.
      return InetAddress.getLocalHost();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      return null;
    }
  }

  public static void println(String s) { System.out.println(s); }



}
