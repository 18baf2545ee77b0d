/*
 * Prints byte arrays as hex dump lines of at most eight bytes each. A line holds the bytes as
 * two-digit uppercase hex values, padded to a fixed column, then "  <->  " and the same bytes as
 * printable ASCII, with any other byte shown as a dot. The two stdout forms wrap System.out and
 * delegate to the PrintWriter form.
 */
package tridium.nre.util;

import java.io.PrintWriter;

/**
 ** Hexadecimal dump of a byte array.
 */
public class HexDump
{

  /**
   ** Dump byte array to stdout
   */
  public static void dump(byte b[])
  {
    PrintWriter out = new PrintWriter(System.out);
    dump(out, b, b.length);
    out.flush();
  }

  /**
   ** Dump byte array to stdout
   */
  public static void dump(byte b[], int length)
  {
    PrintWriter out = new PrintWriter(System.out);
    dump(out, b, length);
    out.flush();
  }

  /**
   ** Dump byte array to specified stream
   */
  public static void dump(PrintWriter out, byte b[], int length)
  {
    int i = 0;
    boolean eof=false;
    // A length beyond the array is clamped to the array size.
    if( b.length < length ) length = b.length;
    for( ; eof != true; )
    {
      if( i >= length ){ eof = true; break; }

      int count=0, hex=0, chr=0;
      for(int j=i; j<i+8; j++)
      {
        if( j == length ){ eof=true; break; }
        count++; out.print(hexByte( b[j] ));  hex+=2;
        if( count != 8 ){ out.print(" "); hex++; }
      }
      // The hex column is padded to 24 characters, e.g. 3 bytes use 6 digits plus 3 spaces, giving
      // 15 spaces of padding, while 8 bytes use 23 characters and get 1.
      out.print(PADDING.substring(0,24-hex) + "  <->  ");
      for(int j=i; j<i+8; j++)
      {
        if( j == length ){ eof = true; break; }
        chr++; out.print(charByte(b[j]));
      }

      i+=8; out.println();
    }

    out.flush();
  }

  public static String hexByte(byte b)
  {
      // Masking with 0xff avoids sign extension, so -1 prints as FF.
      String hex = Integer.toHexString(b&0xff).toUpperCase();
      if(hex.length()==1) hex="0"+hex;
      return hex;
  }

  public static char charByte(byte b)
  {
      int ib = b&0xff;
      // Only codes 32 through 126 print as themselves.
      return (ib< 32 || ib> 126)?'.':(char)(b&0xff);
  }

  private static final int HEX=0, CHAR=1;
  private static final String PADDING = "                              ";

}
