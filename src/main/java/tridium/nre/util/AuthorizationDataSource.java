package tridium.nre.util;

/**
 * AuthorizationDataSource supplies authorization data on request.
 *
 */
public interface AuthorizationDataSource
{  
  /** 
   * A request for authorization data has been received.  
   *
   * @param host host name requesting authorization
   * @param port port number
   * @param service service name
   * @param scheme authorization scheme
   */
  AuthorizationData getAuthorizationData(String host, int port, String service, String scheme);
}
