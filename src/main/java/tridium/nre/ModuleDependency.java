/*
 * ModuleDependency records a module name, a feature and schema revision, and optional build and
 * patch numbers, where -1 means unspecified. Instances come from explicit numbers, from the
 * release of a module already known to Nre, or from parseList reading a dependencies attribute
 * string. toString writes the "name-feature.schema[.build[.patch]]" form that parseList reads
 * back, and isSatisfied compares an instance against an actual module name and Release.
 */
package tridium.nre;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ModuleDependency describes a required module name and release.
 */
public class ModuleDependency
{
  ////////////////////////////////////////////////////////////////
  // String Conversion
  ////////////////////////////////////////////////////////////////
  
  /**
   * Format for display.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    toString(buf);
    return buf.toString();
  }
  
  /**
   * Format for display.
   */
  public void toString(StringBuffer buf)
  {
    buf.append(moduleName).append('-');
    buf.append(featureRevision);
    buf.append('.');
    buf.append(schemaRevision);
    
    if (build >= 0)
    {
      buf.append('.').append(build);

      if (patch >= 0)
        buf.append('.').append(patch);
    }
  }
  
  /**
   * See if the actual fields satisfy this dependency.
   */
  public boolean isSatisfied(String actualModuleName, Release actualRelease)
  {
    if (!moduleName.equals(actualModuleName)) return false;
    if (featureRevision != actualRelease.getFeatureRevision()) return false;
    if (schemaRevision != actualRelease.getSchemaRevision()) return false;
    // Feature and schema revisions must match exactly, but -1 in build or patch skips that check,
    // so "foo-3.1" accepts any build of 3.1.
    if (build != -1 && build != actualRelease.getBuild()) return false;
    if (patch != -1 && patch != actualRelease.getPatch()) return false;
    return true;
  }
  
  /**
   * Parse a module.dependencies attribute list and
   * add the dependencies to the specified vector.
   */
  public static void parseList(String dependencies, Vector vec) throws Exception
  {
    // Entries are split on semicolons and whitespace, then each entry on '-' and '.', so
    // "foo-3.1.2;bar-1.0" gives foo with build 2 and bar with build and patch -1. An entry with
    // fewer than three parts throws NoSuchElementException, and a non-numeric part throws
    // NumberFormatException.
    StringTokenizer st = new StringTokenizer(dependencies, "; \n\t");
    while(st.hasMoreTokens())
    {
      String partial = st.nextToken();
      StringTokenizer pst = new StringTokenizer(partial, "-.");
      
      String name = pst.nextToken();
      int featureRevision = Integer.parseInt(pst.nextToken());
      int schemaRevision = Integer.parseInt(pst.nextToken());
      int build = -1;
      int patch = -1;
      if (pst.hasMoreTokens())
        build = Integer.parseInt(pst.nextToken());
      if (pst.hasMoreTokens())
        patch = Integer.parseInt(pst.nextToken());
      
      vec.addElement(new ModuleDependency(name, featureRevision, schemaRevision, build, patch));
    }
  }
    
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Depend on the feature and schema revision of the
   * currently installed module of the given name.
   */
  public ModuleDependency(String moduleName)
  {
    // The named module must already be registered with Nre, otherwise the message is printed and
    // an IllegalStateException is thrown.
    Module existing = Nre.module(moduleName);
    if (existing == null)
    {
        String err = "Missing dependent module: " + moduleName;
        System.out.println(err);
        throw new IllegalStateException(err);
    }
    Release release = existing.getRelease();

    this.moduleName      = moduleName;
    this.featureRevision = release.getFeatureRevision();
    this.schemaRevision  = release.getSchemaRevision();
    this.build           = -1;
    this.patch           = -1;
  }
  
  public ModuleDependency(String moduleName,
                          int featureRevision,
                          int schemaRevision)
  {
    // Leaving build and patch at -1 makes isSatisfied accept any build and patch, and toString
    // omits them.
    this(moduleName, featureRevision, schemaRevision, -1, -1);
  }
  
  public ModuleDependency(String moduleName,
                          int featureRevision,
                          int schemaRevision,
                          int build)
  {
    this(moduleName, featureRevision, schemaRevision, build, -1);
  }
  
  public ModuleDependency(String moduleName,
                          int featureRevision,
                          int schemaRevision,
                          int build,
                          int patch)
  {
    this.moduleName      = moduleName;
    this.featureRevision = featureRevision;
    this.schemaRevision  = schemaRevision;
    this.build           = build;
    this.patch           = patch;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private String moduleName;
  private int featureRevision;
  private int schemaRevision;
  private int build;
  private int patch;
}
