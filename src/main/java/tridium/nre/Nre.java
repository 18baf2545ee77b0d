package tridium.nre;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import tridium.nre.drivers.LicenseDriver;
import tridium.nre.drivers.SocketDriver;
import tridium.nre.drivers.TCommDriver;
import tridium.nre.drivers.TimersDriver;
import tridium.nre.util.FileRepository;
import tridium.nre.util.HttpRepository;
import tridium.nre.util.MimeConst;
import tridium.nre.util.MimeType;
import tridium.nre.util.NreTextUtil;
import tridium.nre.util.TimeZoneDb;

public class Nre
{
  public static final int SNS = 0;
  public static final int DB  = 1;
  public static final int XML = 2;
  
  public static String getJavaVendor()
  {
    return System.getProperty("java.vendor", "");
  }
  
  public static boolean isJview()   
  { 
    return getJavaVendor().startsWith("Microsoft");
  }

  public static boolean isHotspot()   
  { 
    return getJavaVendor().startsWith("Sun");
  }

////////////////////////////////////////////////////////////////
// Platform
////////////////////////////////////////////////////////////////

  public static Platform platform()
  { 
    return platform; 
  }
  
  public static final Driver driver(String name)
  {
    return platform.getDriver(name);
  }
  
  public static final LicenseDriver license()
  {
    return platform.license();
  }
  
  public static final TimersDriver timers()
  {
    return platform.timers();
  }
  
  public static final TCommDriver comm()
  {
    return platform.comm();
  }
  
  public static final SocketDriver socket()
  {
    return platform.socket();
  }
  
  /**
   * Current elapsed ticks as reported by the platform.
   */
  public static long ticks()
  {
    return platform.ticks();
  }
  
  /**
   * Return the time the JVM booted up.
   */
  public static long getBootTime()
  {
    return bootTime;
  }
  
  /**
   * Return the elapsed time since the JVM booted up
   * in milliseconds.
   */
  public static long getUptime()
  {
    return System.currentTimeMillis() - bootTime;
  }
  
  /**
   * Get uptime as a string.
   */
  public static String getUptimeString()
  {
    return NreTextUtil.getDurationString(getUptime());
  }
  
////////////////////////////////////////////////////////////////
// Classes
////////////////////////////////////////////////////////////////

  /**
   * Load the specified class, either with the system
   * class loader or with the nre class loader.
   */
  public static Class loadClass(String className) throws ClassNotFoundException
  {
    if (useSysLoader)
      return Class.forName(className);
    else
      return classLoader.loadClass(className); 
  }
  
  /**
   * Get my JDK classLoader object.
   */
  public static ClassLoader getClassLoader()
  {
    return classLoader;
  }

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  public static Module[] modules()
  { 
    // Sized to the full table; each module is placed exactly once, so no slot stays null.
    Module[] result = new Module[modules.size()];
    int index = 0;
    
    // make sure these three are first in order
    String[] names = { "nre", "coreRuntime", "coreUi"};
    for (int i=0; i<names.length; ++i)
    {
      // Any of the three that is not loaded is skipped, and the rest still come first.
      Module m = Nre.module(names[i]);
      if (m != null) result[index++] = m;
    }
 
    // other modules after
    Enumeration e = modules.elements();
    while(e.hasMoreElements())
    {
      Module m = (Module)e.nextElement();
      // Skips the three already placed, so they do not appear twice.
      for (int i=0; i<names.length; ++i)
        if (m.getName().equals(names[i]))
        {
          m = null;
          break;
        }
      if (m != null) result[index++] = m;    
    }
    return result;
  }
  
  public static Module getModuleForClassName(String className)
  {
    // Maps "a.b.C" to "/a/b/C" so it can be matched against module namespaces.
    return getModuleForPath('/' + className.replace('.', '/'));
  }
  
  public static Module getModuleForPath(String path)
  {
    // the module with the longest namespace
    // that is a prefix on path is the winner
    Module best = null;
    Enumeration e = modules.elements();
    while(e.hasMoreElements())
    {
      Module m = (Module)e.nextElement();
      String basePath = m.getNamespace();
      if (!path.startsWith(basePath)) continue;
      if (best == null)
      {
        best = m;
      }
      else
      {
        if (best.getNamespace().length() < basePath.length())
          best = m;
      }
    }
    return best;
  }

  public static Module module(String name)
  { 
    return (Module)modules.get(name); 
  }
  
  /**
   * Get the release of the nre module.
   */
  public static Release getNreRelease()
  {
    // Release of the module registered as "nre".
    return module("nre").getRelease();
  }
  
  /**
   * Get the release for the coreRuntime module.
   * Returns null if this module is not loaded.
   */
  public static Release getCoreRelease()
  {
    Module core = module("coreRuntime");
    if (core == null) return null;
    return core.getRelease();
  }
  
  /**
   * True if the "-coreOnly" command line argument
   * was given to load only core modules.
   */
  public static boolean isCoreOnly()
  { 
    return coreOnly; 
  }
  
  /**
   * Get a system property, reloading the system
   * properties file first if it has changed.
   */
  public static String getProperty(String key, String default_)
  {
    checkSysProps();
    
    return System.getProperty(key, default_);
  }
  
  /**
   * Get a system property as an int, or the default
   * if it is missing or not a valid int.
   */
  public static int getPropertyInt(String key, int default_)
  {
    int result = default_;
    checkSysProps();

    String value = System.getProperty(key, null);
    // Any value that does not parse, such as "12x" or "", leaves the default.
    if (value != null) 
      try 
      { 
        result = Integer.parseInt(value); 
      } 
      catch (Exception e)
      {
      }
    return result;
  }
  
  public static boolean getPropertyBoolean(String key, boolean default_)
  {
	boolean result = default_;
    checkSysProps();

    String value = System.getProperty(key, null);
    if (value != null)
    {
    	// Only "true" or "false" (any case) are recognised. Anything else, such as "yes", keeps
    	// the default.
    	if (value.equalsIgnoreCase("true"))
    		result = true;
    	else if (value.equalsIgnoreCase("false"))
    		result = false;
    }
    
    return result;
  }


  public static void checkSysProps()
  {
    if (sysPropsFile == null)
      sysPropsFile = platform.getSystemPropertiesFile();
    
    // A missing file reports 0. That differs from the initial -1, so one load is attempted and
    // fails.
    long modTime = sysPropsFile.lastModified();
    
    // nothing to do if the file has not changed
    if (modTime == lastSysPropsFileTime)
      return;
    
    // The initial -1 keeps the first load at startup from being reported as a reload.
    if (lastSysPropsFileTime != -1)  
      System.out.println("-- Reload system.properties [" + new Date() + "]"); 
      
    // Recorded before loading, so a failed load is not retried until the file's time changes
    // again.
    lastSysPropsFileTime = modTime;
    
    try
    {
      FileInputStream in = new FileInputStream(sysPropsFile);
      try
      {
        // Merges into the live system properties. Keys removed from the file keep their last
        // loaded value.
        System.getProperties().load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch(Throwable e)
    {
      System.out.println("ERROR:  Cannot load " + sysPropsFile);
      e.printStackTrace();
    }
  }
  
////////////////////////////////////////////////////////////////
// Repositories
////////////////////////////////////////////////////////////////
  
  /**
   * Normalize a repository's URL to a consistent form,
   * so that there is a single URL representation of
   * every repository.
   * <p>
   * The algorithm to normalize a URL is currently:
   *   1) Remove any #fragment part. 
   *   2) Insure host is in lowercase
   *   3) http and https URLs are reduced to the root path
   *      with an explicit port
   *   4) file URLs must point at the platform home
   * 
   * Other URLs cause an IllegalArgumentException
   * to be thrown.
   */
  public static URL normalizeRepositoryUrl(URL src)
  {
    try
    {
      String protocol = src.getProtocol().toLowerCase();
      String host = src.getHost();
      String file = src.getFile();
      
      if(host == null)
  	  host = "";
      else
        host = host.toLowerCase();
      if (protocol.equalsIgnoreCase("http"))
      {
        int port = src.getPort();
        if (port == -1) port = 80;
        return new URL(protocol, host, port, "/");
      }
      else if (protocol.equalsIgnoreCase("https"))
      {
        int port = src.getPort();
        if (port == -1) port = 443;
        return new URL(protocol, host, port, "/");
      }
      else if (protocol.equalsIgnoreCase("file"))
      {
        String home = platform.home();
        // The path must name the platform home, compared case-insensitively after converting
        // separators. The result always carries the home path itself.
        if (!home.equalsIgnoreCase(file.replace('/', File.separatorChar)))
          throw new IllegalArgumentException("Invalid file root: " + src);
        return new URL(protocol, "", -1, home);
      }
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    
    // protocol not supported or something went wrong
    throw new IllegalArgumentException("Unsupported URL: " + src);
  }

  /**
   * Lookup the repository currently associated with the
   * specified URL.  If no repository is found for the URL,
   * then null is returned.
   */
  public static Repository repository(URL url)
  {
    // Keys in repByUrl are normalized URLs, so a lookup must normalize too.
    url = normalizeRepositoryUrl(url);
    return (Repository)repByUrl.get(url);
  }

  /**
   * Lookup the repository by id.
   */
  public static Repository repository(int id)
  {
    // A freed slot gives null. An id at or past the table length throws
    // ArrayIndexOutOfBoundsException.
    return repById[id];
  }
  
  /**
   * Redirect a repository's location.
   */
  public static void redirect(Repository r, URL oldUrl, URL newUrl)
  { 
    newUrl = normalizeRepositoryUrl(newUrl);
    // oldUrl is removed as given, so it must equal the normalized URL the repository was
    // registered under.
    repByUrl.remove(oldUrl);
    r.redirect(newUrl);
    repByUrl.put(newUrl, r);
  }
  
  public static Repository getBootRepository()
  {
    // init opens the boot repository first, so it always takes id 0.
    return repById[0];
  }

  /**
   * Open a repository for the specified file, http
   * or https URL.  The url is normalized before opening.
   */
  public static Repository openRepository(URL url) throws Exception
  {
    url = normalizeRepositoryUrl(url);

    // if the repository is already open, then return it
    Repository rep = (Repository)repByUrl.get(url);
    if (rep != null) return rep;

    synchronized(repByUrl)
    {
      // another thread may have opened it meanwhile
      rep = (Repository)repByUrl.get(url);
      if (rep != null) return rep;

      // look for a free id slot
      int id = -1;
      // Ids of closed repositories are reused before the table grows.
      for (int i=0; i<repById.length; ++i)
        if (repById[i] == null) { id = i; break; }
      
      // if no id slots are available then expand
      if (id == -1)
      {
        id = repById.length;
        Repository[] old = repById;
        // Doubles the table: 1 to 2, then 4, 8.
        repById = new Repository[id*2];
        System.arraycopy(old, 0, repById, 0, id);
      }
     
      // create the repository
      if (url.getProtocol().equals("file"))
        rep = new FileRepository(id, url);
      else if (url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https"))
        rep = new HttpRepository(id, url);
      else
        throw new IllegalArgumentException("Unknown protocol: " + url);
      
      // register the repository
      repById[id] = rep;
      repByUrl.put(url, rep);
      return rep;
    }  
  }
    
  /**
   * Close a repository
   */
  public static void closeRepository(Repository rep)
  {
    // the boot repository can't be closed
    int id = rep.getId();
    // Id 0 is reserved for the boot repository for the life of the VM.
    if (id == 0)
      throw new IllegalArgumentException("Cannot close boot repository");
     
    synchronized(repByUrl)
    {
      // unregister it
      repById[id] = null;
      repByUrl.remove(rep.getUrl());
      rep.close();
    }
  }
  
  public static String formatDatabaseFormat(int fmt)
  {
	// Inverse of parseDatabaseFormat.
	switch(fmt)
	{
	  case SNS: return "sns";
	  case DB : return "db";
	  case XML: return "xml";
	  default : throw new IllegalArgumentException();
	}
  }
  
  public static int parseDatabaseFormat(String fmt)
  { 
    if (fmt.equalsIgnoreCase("db"))  return DB;
    if (fmt.equalsIgnoreCase("sns")) return SNS;
    if (fmt.equalsIgnoreCase("xml")) return XML;
    throw new IllegalArgumentException("Invalid database format: " + fmt);
  }
  
  public static MimeType getDatabaseFormatMimeType(int fmt)
  {
	// DB has no MIME type and throws like any unknown value.
	switch(fmt)
	{
      case SNS: return MimeConst.SNS;
	  case XML: return MimeConst.TEXT_XML;
	  default : throw new IllegalArgumentException();
	}
  }

////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////
   
  private static final void createPlatform(String platformName)
  {
    try
    {
      // The platform class needs a public no-argument constructor. Any failure here exits the VM.
      Class c = Class.forName(platformName);
      platform = (Platform)c.newInstance();
    }
    catch(Throwable e)
    {
      fatal("Cannot create platform: " + platformName, e);
    }
    
    // verify jar files
    try
    {
      // A verification failure is only logged, and startup continues.
      platform.verifyJarFiles();
    }
    catch(Throwable e)
    {
      error("Cannot verify jar files", e);
    }
  }
  
  /**
   * Order matters: system properties, then time zone, then boot repository, then class loader, and
   * modules last. parseArgs also calls this for options that exit right after.
   */
  private static final void init()
  {  
    // set the system properties file reference
    sysPropsFile = platform.getSystemPropertiesFile();
    // load the system properties file
    checkSysProps();
    
    // set the default time zone
    setTimeZone();
    
    // open boot repository
    Repository boot = null;
    try
    {
      boot = openRepository(platform.getBootRepositoryUrl());
      // The boot repository is opened before the class loader is built, because the loader reads
      // classes from it.
      boot.setTraceOn(verboseResourceLoad);
    }
    catch(Exception e)
    {
      fatal("Could not open boot repository", e);
    }
    // With -sysloader no NreClassLoader is created, and loadClass uses Class.forName instead.
    if (!useSysLoader)
      classLoader = new NreClassLoader(boot);

    // initialize modules
    modules = platform.loadModules();
  }
  
  /**
   * Set the default time zone during startup from the
   * time properties file, if it exists.  If not, create
   * the file using the JVM's default time zone.
   */
  private static final void setTimeZone()
  {
    try
    {
      // A new file only records the JVM default. That zone is already in effect, so nothing is set
      // in that case.
      File timePropFile = platform.getTimePropertiesFile();
      
      // No file yet exists, create a default
      if (!timePropFile.exists())
      {
        // -- get the JVM default time zone and save
      String defTz = TimeZone.getDefault().getID();
      // IDs unknown to TimeZoneDb are stored as "EST".
      if(TimeZoneDb.get(defTz) == null)  // unknown ids fall back to EST
        defTz = "EST";
      PrintWriter out = new PrintWriter(new FileOutputStream(timePropFile));
      out.print("timezone=" + defTz + "\n");
      out.flush();
      out.close();
        return;
      }
      
      // at this point we know the time properties file exists
      BufferedInputStream in = new BufferedInputStream(new FileInputStream(timePropFile));
      Properties props = new Properties();
      try
      {
        props.load(in);
      }
      finally
      {
        in.close();
      }
  
      // A missing key falls back to "EST". An ID unknown to TimeZoneDb leaves the JVM default in
      // place.
      TimeZoneDb.Zone timezone = TimeZoneDb.get(props.getProperty("timezone", "EST"));
      if(timezone != null)
        TimeZone.setDefault(timezone.toTimeZone());
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
 
  
////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////
  
  public static void main(String[] args)
  {
    try
    {
      // Any failure escaping startup is printed rather than propagated.
      mainImpl(args);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  private static final void mainImpl(String[] args)
  {     
    // first argument must be the platform class name
    if (args.length < 1)
      fatal("First argument must be platform class");
    // -coreOnly is pre-scanned so it is already in effect while the platform is created and its
    // jars verified, before parseArgs runs.
    for(int i=1; i<args.length; ++i) if (args[i].equalsIgnoreCase("-coreOnly")) coreOnly = true;
    createPlatform(args[0]);
    
    // pick off the nre options, the main class name
    // and the arguments passed on to it
    parseArgs(args);
    
    // initialize the nre
    init();
    
    // lookup the main class
    Class mainClass = null;
    try
    {
      mainClass = Nre.loadClass(mainClassName);
    }
    catch(Exception e)
    {
      // fatal exits the VM, so mainClass is never null past this point.
      fatal("Could not load class \"" + mainClassName + "\".");
    }
    Method main = null;
    try
    {
      // build signature
      if (stringArrayClass == null)
        stringArrayClass = classForName("[Ljava.lang.String;");
      
      // lookup the method
      main = mainClass.getMethod("main", new Class[] { stringArrayClass });
      
      // check it has the right properties:
      // public static void main(String[] args)
      if (!main.getReturnType().equals(Void.TYPE))
        fatal("Main must return void: " + mainClassName);
      if (!Modifier.isPublic(main.getModifiers()))
        fatal("Main must be public: " + mainClassName);
      if (!Modifier.isStatic(main.getModifiers()))
        fatal("Main must be static: " + mainClassName);
    }
    catch(Exception e)
    {
      fatal("No main: " + mainClassName);
    }
    
    // invoke the main method
    try
    {
      // mainArgs holds everything after the main class name that was not taken as an nre option.
      main.invoke(null, new Object[] { mainArgs });
    }
    catch(InvocationTargetException e)
    {
      // Reports the exception thrown by the target's main, not the reflection wrapper.
      Throwable cause = e.getTargetException();
      if (cause != null) cause.printStackTrace();
      else e.printStackTrace();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
////////////////////////////////////////////////////////////////
// Command Line
////////////////////////////////////////////////////////////////
  
  static void parseArgs(String[] args)
  {
    // first get the nre options
    Vector mainNamePlus = new Vector();
    // Options are matched anywhere after args[0], even after the main class name. Such tokens are
    // never passed to the target main.
    for(int i=1; i < args.length; i++)
    {
      String arg = args[i];
      
      // help
      if (arg.equals("-?") || arg.equalsIgnoreCase("-help"))
      {
        platform.dumpUsage();
        System.exit(0);
      }
      
      // license support
      if (arg.equalsIgnoreCase("-hostid"))
      {
        System.out.println("HostId: " + platform.getHostId());
        System.exit(0);
      }
      if (arg.equalsIgnoreCase("-licenses"))
      {
        init();
        platform.license().dump();
        System.exit(0);
      }
      
      // jvm
      if (arg.equalsIgnoreCase("-vm"))
      {
        init();
        platform.dumpVm();
        System.exit(0);
      }
      
      // nre version
      if (arg.equalsIgnoreCase("-version"))
      {
        init();
        platform.dumpVersion();
        System.exit(0);
      }
      
      // post-install
      if (arg.equals("-postInstall"))
      {
        try
        { 
          init();
          platform.postInstall();
          System.exit(0);
        }
        catch (Exception e)
        {
          System.exit(1);
        }
      }
      
      // find
      if (arg.equalsIgnoreCase("-find"))
      {
        // With no following name, usage is printed. Either way the VM exits with 0.
        if (i == args.length-1)
          platform.dumpUsage();
        else 
        {
          init();
          try
          {
            Repository rep = getBootRepository();
            rep.setTraceOn(true);
            rep.getResource(args[i+1]).dump();
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
        System.exit(0);
      }
      
      // verbose resource loading
      if (arg.equalsIgnoreCase("-vrl"))
      {
        System.out.println("Verbose resource load");
        verboseResourceLoad = true;
        continue;
      }

      // system class loader for everything
      if (arg.equalsIgnoreCase("-sysloader"))
      {
        System.out.println("*** Using primordial system class loader ***");
        useSysLoader = true;
        continue;
      }
      
      // core only
      if (arg.equalsIgnoreCase("-coreOnly"))
      {
        System.out.println("*** Load core modules only ***");
        coreOnly = true;
        continue;
      }
      
      mainNamePlus.addElement(arg);
    }
    
    // check that we found the main class
    if (mainNamePlus.size() < 1)
    {
      platform.dumpUsage();
      System.exit(0);
    }
    
    // next token must be the main class
    mainClassName = (String)mainNamePlus.elementAt(0);
    
    // everything else (if any) get put in args
    mainArgs = new String[mainNamePlus.size()-1];
    for(int i=0; i<mainArgs.length; ++i)
      mainArgs[i] = (String)mainNamePlus.elementAt(i+1);
  }
  
////////////////////////////////////////////////////////////////
// Trace
////////////////////////////////////////////////////////////////
  
  /**
   * Output a warning message
   */
  public static void warning(String msg)
  {
    warning(msg, null);
  }
  
  /**
   * Output a warning message and exception trace
   * if the exception is non-null
   */
  public static void warning(String msg, Throwable e)
  {
    System.out.println("WARNING: " + msg);
    if (e != null) e.printStackTrace();
  }
  
  /**
   * Output an error message
   */
  public static void error(String msg)
  {
    error(msg, null);
  }
  
  /**
   * Output an error message and exception trace
   * if the exception is non-null
   */
  public static void error(String msg, Throwable e)
  {
    System.out.println("ERROR: " + msg);
    if (e != null) e.printStackTrace();
  }
  
  /**
   * Output a fatal error message, exception trace,
   * and exit the VM.
   */
  public static void fatal(String msg)
  {
    fatal(msg, null);
  }
  
  /**
   * Output a fatal error message, exception trace,
   * and exit the VM.
   */
  public static void fatal(String msg, Throwable e)
  {
    System.out.println("FATAL: " + msg);
    if (e != null) e.printStackTrace();
    // Never returns, so callers may treat code after fatal as unreachable.
    System.exit(-1);
  }
  
  /**
   * Load a class by name, rethrowing a missing class
   * as NoClassDefFoundError.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      // Converts the checked exception into an Error, so callers need no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
     
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final StdOut stdout = new StdOut(StdOut.OUT);
  public static final StdOut stderr = new StdOut(StdOut.ERR);
  
  private static boolean verboseResourceLoad = false;
  private static boolean useSysLoader = false;
  private static boolean coreOnly = false;
  private static String mainClassName;
  private static String[] mainArgs;
  private static NreClassLoader classLoader;
  
  private static Platform platform;
  private static Hashtable modules = new Hashtable(5);

  private static Repository[] repById = new Repository[1];
  private static Hashtable repByUrl  = new Hashtable();
  /**
   * Set at class initialization, which is the closest point here to VM start.
   */
  private static long bootTime = System.currentTimeMillis();
  
  /**
   * -1 means never loaded. It differs from any lastModified value, including 0.
   */
  private static long lastSysPropsFileTime = -1;
  
  private static Class stringArrayClass;
  private static File sysPropsFile;
}
