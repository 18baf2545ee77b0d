package tridium.nre.net;

import java.io.IOException;

/**
 * Thrown for protocols which are not supported.
 */
public class UnsupportedProtocolException
  extends IOException
{
  /**
   * Holds the rejected protocol name, which the message also includes.
   */
  private String protocol;

  public UnsupportedProtocolException(String protocol)
  {
    super("Unsupported protocol: " + protocol);
    this.protocol = protocol;
  }
}
