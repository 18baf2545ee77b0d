/*
 * Answers a challenge with HTTP Basic authentication by setting an Authorization header of "Basic
 * " plus the Base64 of user:password on the connection.
 */
package tridium.nre.net;

import tridium.nre.util.Base64Encoder;

public class BasicClientAuthenticator
implements ClientAuthenticator
{
  public boolean authenticate(AuthenticationRequest req, String user,
  String passwd, HttpConnection conn) {
    // A null user or password becomes empty, so a null password with user "u" encodes "u:".
    if (user==null) user = "";
    if (passwd==null) passwd = "";
    String auth = Base64Encoder.encode(user + ':' + passwd);
    conn.setRequestHeader("Authorization", "Basic " + auth);
    return true;
  }

}
