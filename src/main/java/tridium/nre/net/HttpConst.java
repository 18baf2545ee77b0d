// SKELETON: to be written
package tridium.nre.net;

public class HttpConst
{
  public static String getReasonPhrase(int code) { return null; }
}
