package tridium.nre.util;

/**
  * VerifyFileName provides routine for sanity checking a file name.
  */

public class VerifyFileName {
  /* isSane returns true if the name complies to nre file naming
   * standards. No path separator characters are allowed. No
   * characters below 30 or above '~' are allowed. None of the
   * characters between '9' and 'A' are allowed. No spaces are
   * allowed.
   */
  public static boolean isSane(String str) {
    // Both separators are rejected whatever the host platform.
    if ((str.indexOf('/') != -1) || (str.indexOf('\\') != -1)) return false;
    for (int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);
      // The bound 30 is decimal, not '0'; characters 30 and 31 pass this check.
      if ((c < 30) || (c > '~')) return false;
      if (c > '9' && c < 'A') return false; // :;<=>?@
    }
    // A space falls inside the allowed range above, so it needs its own check.
    if (str.indexOf(' ') != -1) return false;
    return true;
  }
}
