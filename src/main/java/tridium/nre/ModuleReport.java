package tridium.nre;

/**
 * ModuleReport describes errors or warnings which occurred
 * while attempting to load modules.
 */
public class ModuleReport
{    
  public String toString()
  {    
    // Always labelled WARNING, even when the message reports an error.
    StringBuffer s = new StringBuffer("WARNING: Module ");
    s.append(moduleName);
    // Release and source are optional and are omitted when null, e.g. "WARNING: Module foo [path]"
    // followed by an indented message line.
    if (release != null) s.append(' ').append(release);
    if (source != null) s.append(" [").append(source).append(']');
    s.append("\n  ").append(message);
    return s.toString();
  }

  public ModuleReport(String moduleName, Release release, String source, String message)
  {
    this.moduleName = moduleName;
    this.release = release;
    this.source = source;
    this.message = message;        
  }
  
  public final String moduleName;  // name of module
  public final Release release;    // module release (may be null)
  public final String source;      // where module is from (may be null)
  public final String message;     // warning or error message
}
