/*
 * Holds one manifest section as string values under case-insensitive names, and remembers the
 * order in which each name was first put so that write emits the entries in that order. putValue
 * adds a name to the order list only on its first put, while later puts just replace the value.
 * write formats each entry as one line, hands it to Manifest.checkContinuation and then ends the
 * section with an empty line.
 */
package tridium.nre.jar;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Attributes is one section of a jar manifest: named
 * string values, written in the order they were put.
 */
public class Attributes
{

////////////////////////////////////////////////////////////////
// Name
////////////////////////////////////////////////////////////////

  /**
   * Name is an attribute (header) name, compared ignoring case.
   */
  public static class Name
  {
    public Name(String name) { this.name = name; }

    public String toString() { return name; }

    public boolean equals(Object o)
    {
      // Any difference in case is ignored, so new Name("niagara-module-name") equals
      // NIAGARA_MODULE_NAME.
      return o instanceof Name && ((Name)o).name.equalsIgnoreCase(name);
    }

    /**
     * Hashing the lower-case form keeps hashCode consistent with equals, so "ABC" and "abc" land
     * in the same Hashtable bucket.
     */
    public int hashCode() { return name.toLowerCase().hashCode(); }

    private String name;
  }

  public static final Name NIAGARA_MODULE_NAME = new Name("Niagara-Module-Name");
  public static final Name NIAGARA_MODULE_RELEASE = new Name("Niagara-Module-Release");
  public static final Name NIAGARA_MODULE_DEPENDENCIES = new Name("Niagara-Module-Dependencies");
  public static final Name NIAGARA_MODULE_CLASS = new Name("Niagara-Module-Class");
  public static final Name NIAGARA_MODULE_NAMESPACE = new Name("Niagara-Module-Namespace");
  public static final Name NIAGARA_VISIBLE_DIRECTORIES = new Name("Niagara-Visible-Directories");
  public static final Name NIAGARA_NODE = new Name("Niagara-Node");
  public static final Name NIAGARA_DISPLAY_NAME = new Name("Niagara-Display-Name");
  public static final Name NIAGARA_ICON = new Name("Niagara-Icon");

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  public void putValue(Name name, String value)
  {
    // Re-putting a name under another case keeps its first position, and the Hashtable keeps the
    // first key object, so the first spelling is the one written.
    if (!values.containsKey(name)) names.addElement(name);
    values.put(name, value);
  }

  public void putValue(String name, String value)
  {
    putValue(new Name(name), value);
  }

  public String getValue(Name name)
  {
    // Returns null when the name was never put.
    return (String)values.get(name);
  }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  /**
   * Write each attribute as "Key: value" (continued on
   * following lines past 72 bytes), then the blank line
   * that ends the section.
   */
  public void write(DataOutputStream out)
    throws IOException
  {
    for(int i=0; i<names.size(); ++i)
    {
      Name name = (Name)names.elementAt(i);
      StringBuffer s = new StringBuffer(80);
      // Each name in names was put into values together with it, so the lookup here always finds a
      // value.
      s.append(name).append(": ").append(values.get(name)).append("\r\n");
      Manifest.checkContinuation(s);
      out.writeBytes(s.toString());
    }
    // This empty line is written even when the section has no attributes.
    out.writeBytes("\r\n");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Vector names = new Vector();
  private Hashtable values = new Hashtable(11);

}
