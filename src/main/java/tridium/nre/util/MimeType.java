/*
 * Parses a content type into a type, a subtype and an optional parameter string that is kept as
 * written. equals and hashCode both use only the type and subtype, ignoring case, so they agree
 * when MimeType is used as a Hashtable key. writeExternal stores toString as UTF and readExternal
 * parses it again, turning a parse failure into an IOException. The no-argument constructor leaves
 * every field null until readExternal fills them.
 */
package tridium.nre.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * MimeType is a MIME content type: "type/subtype" with
 * optional "; name=value" parameters.  Two MimeTypes are
 * equal when their type and subtype match, ignoring case
 * and parameters.
 *
 * @see MimeConst
 */
public class MimeType
  implements Externalizable
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Parse "type/subtype[; params]".  Throw
   * IllegalArgumentException if the text is not valid.
   */
  public MimeType(String full)
  {
    parse(full);
  }

  public MimeType(String type, String subtype)
  {
    // The parts are joined and fully parsed, so MimeType("text", "html; charset=UTF-8") gets the
    // parameters "charset=UTF-8".
    this(type + "/" + subtype);
  }

  /**
   * Empty MimeType for readExternal.
   */
  public MimeType() {}

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // The lower-cased text makes "Text/HTML" and "text/html" hash alike, matching equals.
    return (type + '/' + subtype).toLowerCase().hashCode();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof MimeType)) return false;
    MimeType x = (MimeType)obj;
    return type.equalsIgnoreCase(x.type) && subtype.equalsIgnoreCase(x.subtype);
  }

  public String toString()
  {
    // params is null when there was no ';' or nothing followed it.
    if (params == null) return type + '/' + subtype;
    return type + '/' + subtype + "; " + params;
  }

////////////////////////////////////////////////////////////////
// Externalizable
////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeUTF(toString());
  }

  public void readExternal(ObjectInput in)
    throws IOException
  {
    try
    {
      parse(in.readUTF());
    }
    catch(IllegalArgumentException e)
    {
      throw new IOException(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Parse
////////////////////////////////////////////////////////////////

  private void parse(String full)
  {
    String base = full;
    String p = null;
    // Only the first ';' splits the text, and everything after it stays as one trimmed string.
    int semi = full.indexOf(';');
    if (semi >= 0)
    {
      base = full.substring(0, semi);
      p = full.substring(semi+1).trim();
      if (p.length() == 0) p = null;
    }
    int slash = base.indexOf('/');
    // This rejects "/html" (slash at 0), "text/" (slash last), "a/b/c" (a second slash) and text
    // with no slash (-1).
    if (slash <= 0 || slash == base.length()-1 || base.indexOf('/', slash+1) >= 0)
      throw new IllegalArgumentException("Invalid mime type: " + full);
    String t = base.substring(0, slash).trim();
    String s = base.substring(slash+1).trim();
    // The checks run after trimming, so "text /html" passes while "te xt/html" and " /html" fail.
    if (t.length() == 0 || s.length() == 0 || t.indexOf(' ') >= 0 || s.indexOf(' ') >= 0)
      throw new IllegalArgumentException("Invalid mime type: " + full);
    // The fields are set only after every check passes, so a failed parse leaves the earlier
    // values as they were.
    type = t;
    subtype = s;
    params = p;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String type;
  private String subtype;
  private String params;
}
