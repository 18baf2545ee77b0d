package tridium.nre.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The Attrib class represents a field or method attribute.
 *
 */
class Attrib
{
  /**
   * Reads and initializes this object from the specified input stream
   */
  Attrib(DataInputStream in, String[] cp) throws IOException
  {
    // Class-file attribute layout: 2-byte constant pool name index, 4-byte length, then that many
    // info bytes.
    nameIndex = in.readUnsignedShort();
    name = cp[nameIndex];
    // Null means the index does not name a Utf8 constant.
    if( name == null )
      throw new IOException("Could not look up attribute.");
    len = in.readInt();
    info = new byte[len];
    in.readFully(info, 0, len);
  }

  int nameIndex;
  String name;
  int len;
  byte[] info;
}
