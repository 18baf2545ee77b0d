// SKELETON: to be written
package tridium.nre.net;

public class HttpDateFormat
{
  public static long parse(String s) { throw new UnsupportedOperationException(); }
}
