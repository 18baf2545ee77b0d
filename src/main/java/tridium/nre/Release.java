package tridium.nre;

import java.util.StringTokenizer;

/**
 * A Release represents the product version/release for versioning
 * compatibility.  Samples of valid formats are:
 * <pre>
 *
 *   1.1.4
 *   1.1.40.beta
 *   1.2.5a
 *   1.2.5aa.alpha
 *
 * </pre>
 */
public class Release
{

////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

  public final int getFeatureRevision() { return feature; }

  public final int getSchemaRevision() { return schema; }

  public final int getBuild() { return build; }

  public final int getPatch() { return patch; }

  public final static String patchToString(int patch)
  {
    // Patch 0 means no letter; 1 to 26 map to "a" to "z", and 27 to 702 map to "aa" to "zz", so 27
    // gives "aa" and 52 gives "az". This is the inverse of the patch decoding in parse().
    if (patch == 0)  
      return "";
    if (patch <= NumChars)
      return "" + (char)(BaseChar + patch-1);
    // two letters: "aa" is NumChars+1, "az" is 2*NumChars, ...
    return "" + (char)(BaseChar + (patch-1)/NumChars - 1) + (char)(BaseChar + (patch-1)%NumChars);
  }
  
  public final String patchToString()
  {
    return patchToString(patch);
  }

  /**
   * Return the description such as "beta".
   */
  public String getDescription() { return description; }

  /**
   * Return if this is an alpha release.
   */
  public boolean isAlpha() { return "alpha".equalsIgnoreCase(description); }
  
  /**
   * Return if this is a beta release.
   */
  public boolean isBeta() { return "beta".equalsIgnoreCase(description); }

  /**
   * The toString() representation is the official canonical string.
   */
  public final String toString() { return str; }

  /**
   * Is this an equivalent release.
   */
  public boolean equals(Object thatObj) { return thatObj instanceof Release && compareTo(thatObj) == 0; }

  /**
   * Equal releases have equal hash codes (description ignored).
   */
  public int hashCode() { return ((feature * 31 + schema) * 31 + build) * 31 + patch; }

  /**
   * Compare releases (this.compareTo(that)) and return < 0, 0, or > 0 if this 
   * release is is less than, equal, or greater than to that.
   */
  public int compareTo(Object thatObj)
  {
    // Anything that is not a Release, including null, is rejected rather than ordered.
    if (!(thatObj instanceof Release))
      throw new IllegalArgumentException();

    // ignore description for equality orderings
    Release that = (Release)thatObj;
    // Fields are compared rather than subtracted, so large values cannot overflow the sign.
    // Feature outranks schema, schema outranks build, build outranks patch, and the description
    // never counts.
    if (this.feature != that.feature)  
      return this.feature > that.feature ? 1 : -1;

    if (this.schema != that.schema)  
      return this.schema > that.schema ? 1 : -1;

    if (this.build != that.build)  
      return this.build > that.build ? 1 : -1;

    if (this.patch != that.patch)  
      return this.patch > that.patch ? 1 : -1;

    return 0;
  }

  /**
   * Return if this release is compatible with another release (ignoring
   * build and patch differences).
   */
  public boolean isCompatible(Release that)
  {
    // Build, patch and description are ignored, so "1.1.4" and "1.1.40.beta" are compatible. A
    // null release throws NullPointerException.
    if (this.feature != that.feature) return false;
    if (this.schema != that.schema) return false;
    return true;
  }
  
  /**
   * Check if another version is compatible with this one using the
   * rules defined by isCompatible().  Throw an IllegalStateException
   * if they are not compatible
   */
  public void checkCompatibility(String name) 
    throws IllegalStateException
  {
    checkCompatibility(name, null);
  }

  /**
   * Check if another version is compatible with this one using the
   * rules defined by isCompatible().  Throw an IllegalStateException
   * if they are not compatible
   */
  public void checkCompatibility(String name, String displayInfo)
  {
    try 
    {
      // A name that fails to parse also throws here, so both cases end in the same
      // IllegalStateException.
      if (!isCompatible(new Release(name))) throw new Exception();
    } 
    catch(Exception e) // incompatible or unparseable release
    {
      String msg = "";
      if (displayInfo != null) msg = displayInfo + ": ";
      msg += "releases incompatible [" + name + " != " + this + "]";
      throw new IllegalStateException(msg);
    }
  }

  /**
   * Increment the build number, reset the patch letter, and
   * reformat the str attribute with the updated release.  If this
   * was "2.1.5a" then incrementBuild() would set it to "2.1.6".
   */
  public void incrementBuild()
  {
    build++;
    patch = 0;
    // str is cached for toString(), so every change to a field must be followed by format().
    format();
  }
  
  
  public void incrementPatch()
  {
    patch++;
    format();
  }


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * parse version string into this Release instance
   * throws IllegalArgumentException if an invalid format
   */
  public Release(String s)
    throws IllegalArgumentException
  {
    // format() rebuilds the text from the parsed numbers, so "01.2.3" is stored as "1.2.3".
    parse(s);
    format();
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * Parses the string release.
   */
  private final void parse(String s)
  {
    try
    {
      // pull out all the components of the release string
      StringTokenizer st = new StringTokenizer(s, ".");
      // StringTokenizer drops empty tokens, so "1..2.3" reads as 1.2.3. Fewer than three tokens
      // throws NoSuchElementException, which is reported below as a malformed release.
      feature = Integer.parseInt(st.nextToken());
      schema  = Integer.parseInt(st.nextToken());
      String fourth = st.nextToken();
      StringBuffer buf = new StringBuffer(10);
      StringBuffer patchbuf = new StringBuffer(10);
      for (int i = 0; i < fourth.length(); i++)
      {
        char ch = fourth.charAt(i);
        // After the first non-digit, every remaining char must be a lowercase letter, so "5a" is
        // accepted but "5a1" and "5A" are not.
        if (ch < '0' || ch > '9')
        {        
          while (i < fourth.length())
          {
            if ((ch = fourth.charAt(i)) >= 'a' && ch <= 'z')
            {
              patchbuf.append(ch);
              i++;
            }
            else
              throw new IllegalArgumentException("Malformed release: " + s + " (invalid patch char)");        
          }
          break;
        }
        buf.append(ch);
      }          
      // An empty digit run, as in "1.2.a", makes parseInt throw.
      build   = Integer.parseInt(buf.toString());
      String patchStr = patchbuf.toString();
      // Two letters decode as NumChars times the first letter's rank, plus one, plus the second
      // letter's offset: "aa" is 26*1+1+0 = 27 and "zz" is 26*26+1+25 = 702.
      if (patchStr.length() == 0)
        patch = 0;
      else if (patchStr.length() == 1)
        patch = patchStr.charAt(0)-BaseChar+1;
      else if (patchStr.length() == 2)
        patch = NumChars * (patchStr.charAt(0)-BaseChar+1) + 1 + patchStr.charAt(1)-BaseChar;
      else
        throw new IllegalArgumentException("Malformed release: " + s + " (patch > 2 chars)");
      // Only the one token after the build is read as the description; it may hold letters, digits
      // and '_'.
      if (st.hasMoreTokens()) 
      {
        description = st.nextToken();
        int len = description.length();
        for (int i = 0; i < len; i++)
        {
          char ch = description.charAt(i);
          if ((ch < 'a' || ch > 'z') && 
              (ch < 'A' || ch > 'Z') && 
              (ch < '0' || ch > '9') &&
              ch != '_')
            throw new IllegalArgumentException("Malformed release: " + s + " (invalid description)");        
        }
      }
    }
    catch (IllegalArgumentException e)  
    {
      // NumberFormatException is an IllegalArgumentException, so bad numbers pass through here
      // with parseInt's own message rather than "Malformed release".
      throw e;
    }
    catch (Exception e)  
    {
      e.printStackTrace();
      throw new IllegalArgumentException("Malformed release: " + s);
    }
  }

  /**
   * Recalculates str from the current feature, schema, build,
   * patch and description.
   */
  private final void format()
  {
    StringBuffer buf = new StringBuffer(32);
    buf.append(feature).append('.').append(schema).append('.').append(build).append(patchToString());
    if (description != null) buf.append('.').append(description);
    str = buf.toString();
  }     

////////////////////////////////////////////////////////////////
// main
////////////////////////////////////////////////////////////////

  public static void main(String args[])
  {
    // Needs two release strings as arguments.
    Release r1 = new Release(args[0]);
    Release r2 = new Release(args[1]);
    System.out.println("Release 1: " + r1 + "  patch=" + r1.getPatch());
    System.out.println("Release 2: " + r2 + "  patch=" + r2.getPatch());
    
    int rc = r1.compareTo(r2);
    if (rc == 0)
      System.out.println(r1 + " == " + r2);
    else if (rc > 0)
      System.out.println(r1 + " > " + r2);
    else
      System.out.println(r1 + " < " + r2);
    
    System.out.println("isCompatible: " + r1.isCompatible(r2));
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String str;
  
  private int feature = 0;
  private int schema  = 0;
  private int build   = -1;
  private int patch   = 0;
  
  private String description = null;
  
  // first patch character 'a'
  static final char BaseChar = 'a';
  
  // number of characters 26
  static final int  NumChars = 'z' - BaseChar + 1;

}
