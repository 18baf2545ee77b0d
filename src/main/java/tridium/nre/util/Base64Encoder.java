package tridium.nre.util;

/**
 * Base64Encoder encodes text with the standard Base64
 * alphabet and '=' padding, with no line breaks.
 */
public class Base64Encoder
{
  /**
   * Encode the bytes of the string (ISO-8859-1) as Base64.
   */
  public static String encode(String s)
  {
    // Keeps only the low byte of each char. This is ISO-8859-1 for chars up to 0xFF.
    byte[] b = new byte[s.length()];
    for(int i=0; i<b.length; ++i) b[i] = (byte)s.charAt(i);

    // Four output chars for each started group of 3 bytes, e.g. 5 bytes give (5+2)/3*4 = 8.
    StringBuffer buf = new StringBuffer((b.length+2)/3*4);
    for(int i=0; i<b.length; i+=3)
    {
      // The & 0xFF stops bytes of 0x80 and above from sign-extending into the higher bits.
      int n = (b[i] & 0xFF) << 16;
      if (i+1 < b.length) n |= (b[i+1] & 0xFF) << 8;
      if (i+2 < b.length) n |= (b[i+2] & 0xFF);
      buf.append(ALPHABET.charAt((n >> 18) & 0x3F));
      buf.append(ALPHABET.charAt((n >> 12) & 0x3F));
      // A group of 1 or 2 bytes ends in '=' padding, e.g. "a" encodes as "YQ==".
      buf.append(i+1 < b.length ? ALPHABET.charAt((n >> 6) & 0x3F) : '=');
      buf.append(i+2 < b.length ? ALPHABET.charAt(n & 0x3F) : '=');
    }
    return buf.toString();
  }

  private static final String ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
}
