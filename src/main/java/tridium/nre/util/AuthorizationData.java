package tridium.nre.util;

/**
 * User name and password pair that also serves as its own data source.
 *
 */
public class AuthorizationData
  implements AuthorizationDataSource
{
  public AuthorizationData(String userName, String password)
  {
    this.userName = userName;
    this.password = password;
  }
  
  public String getUserName()
  {
    return userName;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  /**
   * Ignores host, port, service and scheme. Every request gets this same pair.
   */
  public AuthorizationData getAuthorizationData(String host, int port, String service, String scheme)
  {
    return this;
  }
  
  public String toString()
  {
    return userName + ":" + password;
  }

  private String userName;
  private String password;
}
