// SKELETON: to be written
package tridium.nre.jar;

import java.io.DataOutputStream;
import java.io.IOException;

public class Attributes
{
  public static class Name
  {
    public Name(String name) { this.name = name; }
    public String toString() { return name; }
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
  public void putValue(Name name, String value) { throw new UnsupportedOperationException(); }
  public void putValue(String name, String value) { throw new UnsupportedOperationException(); }
  public String getValue(Name name) { throw new UnsupportedOperationException(); }
  public void write(DataOutputStream out) throws IOException { throw new UnsupportedOperationException(); }
}
