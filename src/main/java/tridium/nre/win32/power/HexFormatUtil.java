package tridium.nre.win32.power;

/**
 * Utility class for dumping bytes to string format.
 *
 *
 */
public final class HexFormatUtil
{
    // //////////////////////////////////////////////////////////////////////////
    // Utilities
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Return byte as two-digit uppercase hex string.
     *
     * @param b
     *            byte to convert to string
     */
    public static final String hexByte(final byte b)
    {
        // Masking with 0xFF stops sign extension, so (byte)-1 gives "FF" and not "FFFFFFFF".
        final String hex = Integer.toHexString(b & 0xFF).toUpperCase();

        // Pads to two digits, for example 10 gives "0A".
        return (hex.length() == 1 ? "0" + hex : hex);
    }

    /**
     * Return byte array as hex dump with 16 bytes per line.
     */
    public static final String hexByte(final byte[] b)
    {
        final StringBuffer s = new StringBuffer();

        for (int index = 0; index < b.length; index++)
        {
            // Each line of 16 bytes starts with a four-digit hex offset, so index 16 starts "\n
            // 0x0010: ". An empty array returns "".
            if (index == 0)
                s.append("    0x" + hexInt(index, 4) + ": ");
            else if ((index % 16) == 0)
                s.append("\n    0x" + hexInt(index, 4) + ": ");
            s.append(hexInt(b[index] & 0xFF, 2) + " ");
        }
        return s.toString();
    }

    /**
     * Return int as uppercase hex string padded to at least four digits.
     *
     * @param i
     *            int to convert to string
     */
    public static final String hexInt(final int i)
    {
        final String hex = Integer.toHexString(i).toUpperCase();

        // Pads up to four digits, for example 31 gives "001F". Longer values are returned as they
        // are, and a negative int gives eight digits.
        return (hex.length() == 1 ? "000" + hex : hex.length() == 2 ? "00" + hex : hex.length() == 3 ? "0" + hex : hex);
    }

    /**
     * Return int as uppercase hex string padded to at least nbytes digits.
     *
     * @param i
     *            int to convert to string
     */
    public static final String hexInt(final int i, final int nbytes)
    {
        final String hex = Integer.toHexString(i).toUpperCase();

        final StringBuffer s = new StringBuffer();
        // Zeros are only added to reach nbytes hex digits. A longer value is never truncated.
        for (int index = 0; index < nbytes - hex.length(); index++)
            s.append("0");

        s.append(hex);

        return s.toString();
    }

    /**
     * Return long as uppercase hex string padded to at least eight digits.
     *
     * @param l
     *            long to convert to string
     */
    public static final String hexLong(final long l)
    {
        final String hex = Long.toHexString(l).toUpperCase();

        // Pads up to eight digits, for example 0xABC gives "00000ABC". A negative long gives
        // sixteen digits.
        return (hex.length() == 1 ? "0000000" + hex
            : hex.length() == 2 ? "000000" + hex
            : hex.length() == 3 ? "00000" + hex
            : hex.length() == 4 ? "0000" + hex
            : hex.length() == 5 ? "000" + hex
            : hex.length() == 6 ? "00" + hex
            : hex.length() == 7 ? "0" + hex : hex);
    }

}
