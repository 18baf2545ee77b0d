/*
 * Caches authorization objects per scheme, under a key built from host, port and realm, and
 * separately remembers the last authorization stored for each host and port. Both keys are plain
 * string concatenations, so host "h", port 80 and realm "r" give "h80r", and the
 * last-authorization key is "h80".
 */
package tridium.nre.net;

import java.util.Hashtable;

public class AuthorizationStore
{
/////////////////////////////////////////////////////////////////////////////
// Accessors
/////////////////////////////////////////////////////////////////////////////

  public Object getLastAuthorization(String host, int port)
  {
    return lastAuth.get(host + port);
  }

  public Object getAuthorization(String host, int port, String scheme, String realm)
  {
  //Which scheme?
    Hashtable schemeAuth = (Hashtable)schemes.get(scheme);
    // An unknown scheme yields null before any realm lookup.
    if (schemeAuth==null)
      return null;
  //Get the realm
    return schemeAuth.get(getHashKey(host, port, realm));
  }

  public void setAuthorization(String host, int port, String scheme, String realm, Object authorization)
  {
    // A null authorization is ignored, so this method never removes an entry.
    if (authorization==null)
      return;

  //Remember as the last authorization for this host and port
    lastAuth.put(host + port, authorization);

  //Which scheme?
    Hashtable schemeAuth = (Hashtable)schemes.get(scheme);
    // The per-scheme table is created when that scheme is first stored.
    if (schemeAuth==null) {
      schemeAuth = new Hashtable(5);
      schemes.put(scheme, schemeAuth);
    }

  //Into the realm
    schemeAuth.put(getHashKey(host, port, realm), authorization);
  }

  private final String getHashKey(String host, int port, String realm) {
    return host + port + realm;
  }

  public Hashtable schemes = new Hashtable(11);
  public Hashtable lastAuth = new Hashtable(5);
}
