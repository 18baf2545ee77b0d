package tridium.nre;

import tridium.nre.jar.Attributes;
import tridium.nre.jar.Manifest;

/**
 * Module defines the data model for the modules running on top of the Nre.
 */
public abstract class Module
{
////////////////////////////////////////////////////////////////
// Access 
////////////////////////////////////////////////////////////////  

  /** 
   * Get the name of this module.
   */
  public final String getName() { return name; }

  /** 
   * Get the release of this module.
   */
  public final Release getRelease() { return release; }

  /** 
   * Get the name and release string.
   */
  public String toString() { return name + " " + release; }

  /**
   * Get the java package namespace for this module.
   */
  public final String getNamespace() { return namespace; }

  /**
   * Is this Module licensed.
   */
  public final boolean isLicensed()
  {
    // The feature checked is the module name. Only LicenseException means unlicensed; other
    // exceptions propagate.
    try { Nre.license().checkFeature(name); return true; }
    catch(LicenseException e) { return false; }
  }

  /**
   * Return true if temporary licenses can be generated for this Module.
   */
	public boolean generateTempLicense( ){   return false;}

////////////////////////////////////////////////////////////////
// Jar
////////////////////////////////////////////////////////////////  
  
  /**
   * Get the associated Jar file name.  Default format is 
   * "Name-Release.jar".
   */
  public final String getJarFileName() 
  { 
    return getName() + "-" + getRelease() + ".jar"; 
  }
  
  /**
   * Get the list of directories under this Modules that
   * should be included when building a jar.  The default
   * implementation includes just the namespace directory.
   */
  public String[] getJarTargets() 
  { 
    return new String[] { getNamespace() }; 
  }
  
  /**
   * Return true if this module can be loaded on the Jace.  
   * Return false if it must be omitted.
   */
  public boolean isJaceInstallable() { return true; }
  
  /**
   * Return true if a file or directory under this module's 
   * namespace should be included when building a jace jar.  
   * Return false if it must be omitted.
   */
  public boolean includeInJaceJar(String name) { 
    // Paths outside the namespace are kept because no module rule applies to them.
    if (!name.startsWith(namespace))
      return true; // not part of module, ignore

    // Any path under the namespace ending in MANIFEST.MF is kept before the directory rule is
    // applied.
    if(name.endsWith("MANIFEST.MF"))
       return true; // appears to be an old manifest
             
    // Skips the namespace and the slash after it. For example, namespace "/a/foo" and name
    // "/a/foo/docs/x.html" give "docs/x.html", then "docs".
    int offset = namespace.length() + 1;
    String dirName = name.substring(offset);
    int slash = dirName.indexOf('/');
    // A file directly in the namespace keeps its file name as dirName.
    if (slash > 0) dirName = dirName.substring(0,slash);

    // otherwise apply default rule via method
    
    return includeDirInJaceJar(dirName);
  }

  /**
   * Default rule: exclude the docs, ui, props and tools directories.
   */
  protected boolean includeDirInJaceJar(String dirName)
  {
    // Matches only the first directory below the namespace, exactly and case-sensitively; a nested
    // "docs" is not excluded.
    if (dirName.equals("docs")) return false;
    if (dirName.equals("ui"))return false;
    if (dirName.equals("props"))return false;
    if (dirName.equals("tools"))return false;

    return true;
  }
    
  /**
   * Build the manifest for a jar file containing this module.
   */
  public final Manifest getManifest()
  {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();

    // module main attributes
    attributes.putValue(Attributes.NIAGARA_MODULE_NAME, name);
    attributes.putValue(Attributes.NIAGARA_MODULE_RELEASE, release.toString());
    attributes.putValue(Attributes.NIAGARA_MODULE_CLASS, this.getClass().getName());
    attributes.putValue(Attributes.NIAGARA_MODULE_NAMESPACE, getNamespace());
    // Building the dependencies requires coreRuntime to be installed in the Nre, otherwise this
    // throws IllegalStateException.
    attributes.putValue(Attributes.NIAGARA_MODULE_DEPENDENCIES, getDependencies());

    // return manifest so that it can be mangled
    return manifest;
  }
  
  /**
   * Callback to add a directory.  Default implementation just 
   * adds to Attributes.NIAGARA_VISIBLE_DIRECTORIES if isDirectoryVisible()
   * returns true.
   */
  public void jarDirectory(Manifest manifest, String name)
  {
    if (!isDirectoryVisible(name)) return;
    Attributes attributes = manifest.getMainAttributes();
    Attributes.Name key = Attributes.NIAGARA_VISIBLE_DIRECTORIES;
    // Builds a ';'-separated list in call order; "/a" then "/a/docs" gives "/a;/a/docs". Repeated
    // names are appended again.
    String oldValue = attributes.getValue(key);
    String newValue = name;
    if (oldValue != null) newValue = oldValue + ';' + name;
    attributes.putValue(key, newValue);
  }  

  /**
   * Callback to add a file.  Default implementation does nothing.
   */
  public void jarFile(Manifest manifest, String name)
  {
  }

  /**
   * Callback to determine if a directory is visible. By default
   * the module's namespace directory (ie /com/tridium/foo)
   * and its /docs directory are visible.
   */
  public boolean isDirectoryVisible(String name)
  {
    // Only exact matches count, so other subdirectories are hidden. The names must use the same
    // leading-slash form as the namespace.
    if (name.equals(namespace)) return true;
    if (name.equals(namespace + "/docs")) return true;
    return false;
  }

  /**
   * Build the dependencies attribute list.
   */
  public String getDependencies()
  {
    ModuleDependency[] depends;
    StringBuffer buf;
    int i;
    
    // all compiled modules depend on coreRuntime
    buf = new StringBuffer();
    (new ModuleDependency("coreRuntime")).toString(buf);
    
    // other dependencies as declared by module
    depends = getModuleDependencies();
    // coreRuntime always comes first and declared entries follow after ';', e.g.
    // "coreRuntime-1.2;foo-3.4.5". A null array adds nothing.
    for (i = 0; depends != null && i < depends.length; ++i)
    {
      buf.append(';');
      depends[i].toString(buf);
    }

    return buf.toString();
  }

  /**
   * Get the dependencies for this module or null
   * if there are none to declare.
   */
  public ModuleDependency[] getModuleDependencies()
  {
    // Returning null or an empty array both leave coreRuntime as the only dependency.
    return null;
  }

////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////// 
  
  protected Module(String name, String releaseStr)
  {
    this.name = name;
    this.release = new Release(releaseStr);

    //  if the class is com.tridium.baja.sys.Module, then
    // automatically set namespace to /com/tridium/baja/sys
    String clsname = getClass().getName();
    // Uses the runtime class, so a subclass takes its own package: class a.b.C gives namespace
    // "/a/b".
    String pack = clsname.substring(0, clsname.lastIndexOf('.'));
    this.namespace = '/' + pack.replace('.', '/');
  }
  
  /**
   * The namespace is used as given. It should be in the '/'-separated form with a leading slash
   * that the path checks compare against.
   */
  protected Module(String name, String releaseStr, String namespace)
  {
    this.name = name;
    this.release = new Release(releaseStr);
    this.namespace = namespace;
  }
  
////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////// 
  
  /**
   * Initialize this Module.  
   */
  public void init() {}
 
  /**
   * Called after all Module's have completed the first phase of 
   * initialization.  
   */
  public void postInit() {}

////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////// 
  
  private String    name;               // module name
  private Release   release;            // module version
  private String    namespace;          // package namespace
  
}
