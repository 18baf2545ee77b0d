package tridium.nre;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.Hashtable;

import tridium.nre.util.MimeType;
import tridium.nre.util.NreTextUtil;

/**
 * A Resource models a file/resource within the NRE repository. Think of 
 * it as a little struct containing the data you need to make the most
 * common queries about resources.  A Resource is still pretty lightweight,
 * but it is a lot heavier than a byte array.
 */
public final class Resource
{

//////////////////////////////////////////////////////////////////////////
// Identity
//////////////////////////////////////////////////////////////////////////

  /** 
   * Get the last element in the path such as getName("/foo/bar") => "bar" 
   */
  public final String getName()
  {
    return Repository.parseName(path);
  }
  
  /** 
   * Get the parent path such as getParent("/foo/bar") => "/foo".
   * If the resource has no parent, then null is returned.
   */
  public final String getParent()
  {
    // The root "/" and the empty path have no parent.
    if (path.length() <= 1) return null;
    int slash = path.lastIndexOf('/');
    // A name with no slash, or one directly under the root such as "/foo", gets "/" as its parent.
    if (slash == -1 || slash == 0) return "/";
    else return path.substring(0, slash);
  }

  /** 
   * Get the full path such as "/foo/bar"
   */
  public final String getPath()
  {
    return path;
  }

  /** 
   * Get the extension. Return null if the resource doesn't 
   * have an extension.
   */
  public final String getExtension()
  {
    // The dot must come after the last slash, so "/a.b/c" has no extension. "/foo/bar." yields an
    // empty string, not null.
    int dot   = path.lastIndexOf('.');
    int slash = path.lastIndexOf('/');
    if (dot >= 0 && dot > slash)
      return path.substring(dot+1);
    else
      return null;
  }
  
  /** 
   * Get fully qualified class name such as getPathAsClassName
   * of "/foo/bar.class" is "foo.bar".
   */
  public final String getPathAsClassName()
  {
    // Assumes a leading slash and a trailing ".class", but only the length is checked. The first
    // character and the last six are stripped, e.g. "/foo/bar.class" -> "foo/bar" -> "foo.bar".
    if (path.length() < 7) throw new IllegalStateException("not a classname");
    return path.substring(1, path.length()-6).replace('/', '.');
  }
  
  /** 
   * Get the name as a node name such as getName("/foo/bar.class") = "bar".
   * This is name minus everything including and after the first ".", then 
   * invalid characters replaced with "_".
   */
  public final String getNameAsNodeName()
  {
    String name = getName();
    // Requiring dot > 0 keeps a name that starts with a dot, such as ".cfg", whole.
    int dot = name.indexOf('.');
    if (dot > 0) name = name.substring(0, dot);
    name = NreTextUtil.makeValidName(name, NODE_NAME_SPECIAL_CHARS, '_');
    return name;
  }
  
  public static final String NODE_NAME_SPECIAL_CHARS = "_";

//////////////////////////////////////////////////////////////////////////
// Resource
//////////////////////////////////////////////////////////////////////////
  
  /** 
   * Get length in bytes
   */
  public final long getLength()
  {
    return length;
  }
  
  final void setLength(long length)
  {
    this.length = length;
  }

  /** 
   * Get timestamp of last modified in ms.  
   */
  public final long getTime()
  {
    return time;
  }

  /** 
   * Get list paths of directory contents.  Return 
   * null if not a directory.
   */
  public final String[] list()
  {
    // Returns the internal array itself, not a copy.
    return kids;
  }
  
  /**
   * Get the number of kids if a directory, or 0.
   */
  public final int listCount()
  {
    if (kids == null) return 0;
    else return kids.length;
  }
  
  /** 
   * Get mime type.  Unlike other fields, this can be null.
   */
  public final MimeType getMimeType()
  {
    return mimeType;
  }
  
  final void setMimeType(MimeType mimeType)
  {
    this.mimeType = mimeType;
  }
  
  /**
   * Get the HTTP status code returned if this resource 
   * was loaded from a HTTP client.  Default to 200 (OK).
   */
  public final int getStatusCode()
  {
    return statusCode;
  }
  
  public final void setStatusCode(int statusCode)
  {
    this.statusCode = statusCode;
  }
    
  /**
   * Get the HTTP response headers returned if this resource 
   * was loaded from a HTTP client.  Return null if no 
   * response headers are available.
   */
  public final Hashtable getResponseHeader()
  {
    return respHeader;
  }
  
  public final void setResponseHeader(Hashtable respHeader)
  {
    this.respHeader = respHeader;
  }
  
  /**
   * If this Resource was loaded from an HTTP query to 
   * a Niagara station, then return true.  
   */
  public final boolean isFromNiagara()
  {
    if (respHeader == null) return false;
    // The key is looked up in lower case, so this matches only if the header table stores
    // lower-cased names.
    return respHeader.get("Niagara-Release".toLowerCase()) != null;
  }

//////////////////////////////////////////////////////////////////////////
// Resource
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Return true if displayName been explicitly set with setDisplayName.
   */
  public final boolean isDisplayNameSet()
  {
    return displayName != null;
  }

  /** 
   * Get a string suitable for humans to view 
   */
  public final String getDisplayName()
  {
    // Falls back to the path's last element until a display name is set.
    if (displayName == null) return getName();
    return displayName; 
  }
  
  public final void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  /** 
   * Get an icon path.  Return null if doesn't use an icon
   */
  public final String getIconPath()
  {
    return iconPath;
  }
  
  public final void setIcon(String iconPath)
  {
    this.iconPath = iconPath;
  }

//////////////////////////////////////////////////////////////////////////
// Flags
//////////////////////////////////////////////////////////////////////////
  
  public final boolean exists()     { return (flags & RC_EXISTS)     != 0; }
  public final boolean isDir()      { return (flags & RC_IS_DIR)     != 0; }
  public final boolean isReadOnly() { return (flags & RC_READ_ONLY)  != 0; }
  public final boolean isVisible()  { return (flags & RC_VISIBLE)    != 0; }

  /**
   * val may combine several RC_ bits. Bits not in val are left as they were.
   */
  public final void setFlag(int val)
  {
    flags |= val;
  }
  
  public final void clearFlag(int val)
  {
    flags &= ~val;
  }
  
  /**
   * If this resource does not exists, then throw an IllegalArgumentException.
   */
  public final void checkExists()
    throws IllegalArgumentException
  {
    if (!exists()) throw new IllegalArgumentException("\"" + path + "\" does not exist.");
  }
  
  /**
   * If this resource is read only, then throw an IllegalAccessException.
   */
  public final void checkReadOnly()
    throws IllegalAccessException
  {
    if (isReadOnly()) throw new IllegalAccessException("\"" + path + "\" is read only.");
  }
  
  /**
   * Return flags as a string
   */
  public static final String flagsToString(int flags, boolean abbr)
  {
    StringBuffer s = new StringBuffer();
    // Bit i maps to row i of RC_FLAGS, so every bit that can be set needs a row there. The
    // abbreviated form has no separator, e.g. exists|isDir gives "ed". The full form gives
    // "exists, isDir".
    for (int i=0; i<32; ++i)
    {
      int mask = (1<<i);          
      if ((flags & mask) == 0) continue;
      if (abbr)
      {
        s.append(RC_FLAGS[i][RC_FLAG_ABBR]);
      }
      else
      {
        if (s.length() > 0) s.append(", ");
        s.append(RC_FLAGS[i][RC_FLAG_FULL]);
      }
    }
    return s.toString();    
  }
  
  public final String flagsToString(boolean abbr)
  {
    return flagsToString(flags, abbr);
  }

//////////////////////////////////////////////////////////////////////////
// Debug
//////////////////////////////////////////////////////////////////////////
  
  /** Return info suitable for human to view */
  public final String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(getName()).append(" {").append(flagsToString(flags, true)).append("}");
    // Directories show no size, and a non-existent file shows "phantom". The size is in whole
    // kilobytes rounded down, e.g. 1500 bytes prints "1kb" and 500 prints "0kb".
    if (!isDir())
    {
      if (exists()) s.append(' ').append(length/1024).append("kb");
      else s.append(" phantom");
    }
    return s.toString();
  }
  
  public final void dump()
  {    
    System.out.println("--- Resource ---");
    System.out.println("  path      = " + getPath());
    System.out.println("  name      = " + getName());
    System.out.println("  ext       = " + getExtension());
    System.out.println("  exists    = " + exists());
    System.out.println("  length    = " + (length / 1024) + " K");
    System.out.println("  time      = " + (new Date(time)));
    System.out.println("  flags     = " + flagsToString(false));
    System.out.println("  mimeType  = " + getMimeType());
    System.out.println("  displayNm = " + getDisplayName());
    System.out.println("  iconPath  = " + getIconPath());
    if (isDir() && kids != null)
    {
      System.out.println("  kids = ");
      for (int i=0; i<kids.length; ++i)
        System.out.println("    " + kids[i]);
    }    
  }
                            
//////////////////////////////////////////////////////////////////////////
// Encoding
//////////////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // The field order here must match readExternal exactly. A set nullFlags bit means that field
    // is left out of the stream. displayName, iconPath, statusCode and respHeader are never
    // written.
    int nullFlags = 0;
    if (kids == null) nullFlags |= NULL_KIDS;
    if (mimeType == null) nullFlags |= NULL_MIME_TYPE;
    out.writeUTF(path);
    out.writeLong(length);
    out.writeLong(time);
    out.writeInt(flags);
    out.writeInt(nullFlags);
    if (kids != null)
    {
      out.writeInt(kids.length);
      for (int i=0; i<kids.length; ++i) out.writeUTF(kids[i]);
    }
    if (mimeType != null)
      mimeType.writeExternal(out);
  }

  /**
   * Fields absent from the stream keep their current values. On an instance built with the no-arg
   * constructor, mimeType stays null when NULL_MIME_TYPE was set.
   */
  public final void readExternal(ObjectInput in)
    throws IOException
  {
    path   = in.readUTF();
    length = in.readLong();
    time   = in.readLong();
    flags  = in.readInt();
    int nullFlags = in.readInt();
    if ((nullFlags & NULL_KIDS) == 0)
    {
      kids = new String[in.readInt()];
      for (int i=0; i<kids.length; ++i) kids[i] = in.readUTF();
    }
    if ((nullFlags & NULL_MIME_TYPE) == 0)
    {
      mimeType = new MimeType();
      mimeType.readExternal(in);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////
  
  public Resource(String path)
  {
    // Length and time are -1 and no flags are set, so the resource reports that it does not exist.
    this(path, -1, -1, 0, null, null, null, null);
  }

  public Resource(String path, long sizeBytes, long timestamp, int flags, String[] childList)
  {
    this(path, sizeBytes, timestamp, flags, childList, null, null, null);
  }

  public Resource(String path, long sizeBytes, long timestamp, int flags, 
                  String[] childList, MimeType mimeType, String displayName, String iconPath)
  {
    this.path = path;
    this.length = sizeBytes;
    this.time = timestamp;
    this.flags = flags;
    this.kids = childList;
    this.mimeType = mimeType;
    this.displayName = displayName;
    this.iconPath = iconPath;
    
    // Without an explicit type, it is looked up by extension, with text/plain as the fallback.
    if (mimeType == null)
    {
      this.mimeType = Nre.platform().getMimeType(getExtension(), MIME_DEFAULT);
    }
  }
  
  /**
   * Leaves every field at its default and skips the MIME lookup, which suits an instance filled by
   * readExternal.
   */
  public Resource() {}
  
  private static final MimeType MIME_DEFAULT = new MimeType("text", "plain");


//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////
  
  // flags field
  public static final int RC_EXISTS    = 0x01;
  public static final int RC_IS_DIR    = 0x02;
  public static final int RC_READ_ONLY = 0x04;
  public static final int RC_VISIBLE   = 0x08;
  
  // writeExternal/readExternal flags
  private static final int NULL_KIDS      = (1<<0);
  private static final int NULL_MIME_TYPE = (1<<1);  
  
  // flags display
  public static final int RC_FLAG_ABBR = 0;
  public static final int RC_FLAG_FULL = 1;
  /**
   * The row index equals the bit position of the flag, so rows must stay in bit order.
   */
  public static final String[][] RC_FLAGS = 
  {
    { "e", "exists" },  // RC_EXISTS    = 2^0;
    { "d", "isDir" },   // RC_IS_DIR    = 2^1;
    { "r", "readOnly" },// RC_READ_ONLY = 2^2;
    { "v", "visible" }, // RC_VISIBLE   = 2^3;
  };

  
  private String path;
  private long length;
  private long time;
  private int flags;
  private String[] kids;
  private MimeType mimeType;
  private String displayName;
  private String iconPath;
  
  // additional fields (not encoded/decoded)
  private int statusCode = 200;
  private Hashtable respHeader;  

}
