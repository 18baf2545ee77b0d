/*
 * Parses an HTTP authentication challenge, made of a scheme, a realm=value pair, then
 * comma-separated name=value parameters. One StringTokenizer is reused with changing delimiter
 * sets, because nextToken(delims) keeps the new set for later calls too. A bad scheme or realm
 * throws IOException, while a failure among the trailing parameters is printed and keeps the
 * parameters parsed so far.
 */
package tridium.nre.net;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AuthenticationRequest
{
///////////////////////////////////////////////////////////////////////////
// Accessors
///////////////////////////////////////////////////////////////////////////

  public String toString() {
    // Rebuilt with no spaces after commas, so it need not match the original line.
    String ret = scheme + " realm=" + realm;
    if (params==null) return ret;
    Enumeration names = params.keys();
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      ret = ret + ',' + name + '=' + (String)params.get(name);
    }
    return ret;
  }

  public String getScheme()
  {
    return scheme;
  }

  public String getRealm()
  {
    return realm;
  }

  public Enumeration getParams()
  {
    // Returns an empty enumeration when the challenge had no parameters.
    return (params==null ? new Hashtable() : params).keys();
  }

  public String getParamValue(String name) {
    return params==null ? null : (String)params.get(name);
  }

  private String scheme;
  private String realm;
  /**
   * Created on the first parameter and left null when there are none.
   */
  private Dictionary params;

///////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////

  public AuthenticationRequest(String line)
    throws IOException
  {
    StringTokenizer tok = new StringTokenizer(line, " ");
    try {
      if (!tok.hasMoreTokens())
        throw new IOException("Invalid authentication challenge: " + line);

    // Authentication scheme
      scheme = tok.nextToken();

    // Realm param
      realm = tok.nextToken(" =");
      // The second token must be "realm" in any letter case. For "Basic realm=Station", the scheme
      // is "Basic" and the realm is "Station".
      if (!realm.equalsIgnoreCase("realm"))
        throw new IOException("Invalid authentication challenge: " + line);
      realm = tok.nextToken("=,");
    }
    catch (RuntimeException e) {
      throw new IOException("Invalid authentication challenge: " + line);
    }

  // Remaining name=value params
    try {
      while (tok.hasMoreTokens()) {
        String name = tok.nextToken("=, ");
        // With "," as the only delimiter, the token still begins with "=". For ",nonce=abc", the
        // name is "nonce" and the token "=abc" becomes "abc".
        String value = tok.nextToken(",").substring(1);  // after the '='
        if (params==null)
          params = new Hashtable(4);
        params.put(name, value);
      }
    } catch (Exception e) {e.printStackTrace(System.out);}
  }

}
