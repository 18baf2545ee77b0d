/*
 * Contract for putting client credentials on an HttpConnection in answer to a parsed challenge,
 * with a boolean result.
 */
package tridium.nre.net;

public interface ClientAuthenticator
{
  boolean authenticate(AuthenticationRequest req, String user,
  String passwd, HttpConnection conn);
}
