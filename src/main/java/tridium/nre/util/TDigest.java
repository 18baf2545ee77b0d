package tridium.nre.util;

import tridium.nre.Nre;

/**
 * TDigest is a wrapper to generate digests through the platform.
 */

public class TDigest
{

//////////////////////////////////////////////////////////////////////////
// Digest
//////////////////////////////////////////////////////////////////////////

  /**
   * Return a digest of the specified data.
   * @param val Byte array.
   * @return Digest. Returns null if digesting fails.
   */

  public static byte[] digest(byte[] val)
  {
    try
    {
      // Any exception from the platform is swallowed, so callers must check for a null result.
      return Nre.platform().digest(val);
    }
    catch (Exception e)
    {
      return null;
    }
  }

//////////////////////////////////////////////////////////////////////////
// Format/Parse
//////////////////////////////////////////////////////////////////////////

  /**
   * Return a String representation of the specified digest.
   * For example, this is what a digest looks like:<pre>
   *
   *   0A7F-5251-17B4-3B0C-33E2-18C4-E1BF-71B6
   *
   * </pre>
   * @param digest  Digest.
   * @return        String representation of <em>digest</em>.
   */

  public static String formatDigest(byte[] digest)
  {
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < digest.length; i++)
    {
      // A dash goes before every even byte index after the first, so each group is two bytes (four
      // hex characters). Sixteen bytes give eight groups.
      if (i > 0 && (i % 2) == 0) buffer.append('-');
      buffer.append(HexDump.hexByte(digest[i]));
    }

    return buffer.toString();
  }

  /**
   * Inverse of formatDigest. Dashes may appear anywhere and are ignored. Non-hex characters throw
   * IllegalArgumentException from hexDigit.
   */
  public static byte[] parseDigest(String digest)
  {
    // Strip out the dashes.
    StringBuffer buffer = new StringBuffer(digest.length());
    for (int i = 0; i < digest.length(); i++)
    {
      char c = digest.charAt(i);
      if (c != '-') buffer.append(c);
    }

    // Integer division drops a trailing odd character rather than failing.
    byte[] result = new byte[buffer.length() / 2];

    // Parse each pair of characters into a byte.
    for (int i = 0; i < result.length; i++)
    {
      char c1 = buffer.charAt(i << 1);
      char c2 = buffer.charAt((i << 1) + 1);
      result[i] = (byte)((NreTextUtil.hexDigit(c1) << 4) |
                          NreTextUtil.hexDigit(c2));
    }

    return result;
  }
}
