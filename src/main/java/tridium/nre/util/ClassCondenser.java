package tridium.nre.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Condenses class files by stripping LineNumberTable attributes from Code attributes.
 *
 */
public class ClassCondenser
{
  /////////////////////////////////////////////////////////////////
  // Operations
  /////////////////////////////////////////////////////////////////

  /**
   * Condense the input file to the output file
   */
  public void condense(InputStream in, OutputStream out)
    throws IOException
  {
    // Copies the class file byte for byte, except that LineNumberTable entries inside each Code
    // attribute are dropped and the Code length is reduced to match.
    DataInputStream inStrm = new DataInputStream(new BufferedInputStream(in));
    DataOutputStream outStrm = new DataOutputStream(new BufferedOutputStream(out));

    int x;

    if( echoInt(inStrm, outStrm) != MAGIC )
      throw new IOException("Invalid magic");

    echoUnsignedShort(inStrm, outStrm); // minor version
    echoUnsignedShort(inStrm, outStrm); // major version
    // cp_count is one more than the number of entries because index 0 is unused, so the loop
    // starts at 1. Only Utf8 slots are filled; all others stay null.
    cpUtf = new String[echoUnsignedShort(inStrm, outStrm)]; // cp_count

    for( x=1; x<cpUtf.length; x++ )
    {
      // Long and Double entries take two pool slots, so the next index is skipped. A Long at index
      // 5 makes the next entry index 7.
      if( echoCpInfo(inStrm, outStrm, x) )
        x++;
    }

    echoUnsignedShort(inStrm, outStrm); // access flags
    echoUnsignedShort(inStrm, outStrm); // this class
    echoUnsignedShort(inStrm, outStrm); // super class
    // Each interface entry is a 2-byte index. A count of 3 copies 6 bytes.
    echoFully(inStrm, outStrm, x=echoUnsignedShort(inStrm, outStrm)*2);  // interfaces

    x = echoUnsignedShort(inStrm, outStrm); // field count
    for( int y=0; y<x; y++ )
      echoField(inStrm, outStrm);
    x = echoUnsignedShort(inStrm, outStrm); // method count
    for( int y=0; y<x; y++ )
      echoMethod(inStrm, outStrm);

    // read attributes
    x = echoUnsignedShort(inStrm, outStrm);
    // Fields, then methods, then class attributes, in class-file order. Nested attributes other
    // than Code are copied verbatim.
    for( int y=0; y<x; y++ )
      echoAttrib(inStrm, outStrm);

    // Closes the caller's streams as well as the wrappers, so neither may be reused afterward.
    outStrm.flush();
    outStrm.close();
    out.close();
    inStrm.close();
    in.close();
  }

  /**
   * Reads an unsigned byte from <code>in</code> and writes it to <code>out</code>.
   */
  private final int echoUnsignedByte(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    int b = in.readUnsignedByte();
    out.writeByte(b);
    return b;
  }

  /**
   * Reads an unsigned short from <code>in</code> and writes it to <code>out</code>.
   */
  private final int echoUnsignedShort(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    int s = in.readUnsignedShort();
    out.writeShort(s);
    return s;
  }

  /**
   * Reads an int from <code>in</code> and writes it to <code>out</code>.
   */
  private final int echoInt(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    int i = in.readInt();
    out.writeInt(i);
    return i;
  }

  /**
   * Reads <code>len</code> bytes from <code>in</code> and writes them to <code>out</code>.
   *
   * @return A byte array containing the bytes
   */
  private final byte[] echoFully(DataInputStream in, DataOutputStream out, int len)
    throws IOException
  {
    byte[] b = new byte[len];
    in.readFully(b, 0, len);
    out.write(b, 0, len);
    return b;
  }

  /**
   * Reads a UTF8 string from <code>in</code> and writes it to <code>out</code>.
   */
  private final String echoUTF(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    String s = in.readUTF();
    out.writeUTF(s);
    return s;
  }

  /**
   * Reads a method from <code>in</code> and writes it to <code>out</code>.
   */
  private final void echoMethod(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    echoUnsignedShort(in, out);  // access flags
    echoUnsignedShort(in, out);  // name idx
    echoUnsignedShort(in, out);  // desc idx
    int count = echoUnsignedShort(in, out);  // attrib count
    for( int x=0; x<count; x++ )
      echoAttrib(in, out);
  }

  /**
   * Reads a field from <code>in</code> and writes it to <code>out</code>.
   */
  private final void echoField(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    echoUnsignedShort(in, out);  // access flags
    echoUnsignedShort(in, out);  // name idx
    echoUnsignedShort(in, out);  // desc idx
    int count = echoUnsignedShort(in, out);  // attrib count
    for( int x=0; x<count; x++ )
      echoAttrib(in, out);
  }

  /**
   * Reads an attribute from <code>in</code> and writes it to <code>out</code>.
   */
  private final void echoAttrib(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    // The header is not echoed yet. A Code attribute may shrink, so its header is written only
    // after its new length is known.
    int idx = in.readUnsignedShort();
    int len = in.readInt();

    String name = cpUtf[idx];
    if( name == null )
      throw new IOException("Could not look up attribute.");

    if( name.equals(CODE_ATTRIB) )
      echoCodeAttrib(in, out, idx, len);
    else
    {
      out.writeShort(idx);
      out.writeInt(len);
      echoFully(in, out, len);
    }
  }

  /**
   * Reads a "Code" attribute from <code>in</code> and writes it to <code>out</code>.
   */
  private final void echoCodeAttrib(DataInputStream in, DataOutputStream out, int idx, int len)
    throws IOException
  {
    // The whole Code body is buffered because the adjusted length must be written before it.
    int maxStack = in.readUnsignedShort();
    int maxLocals = in.readUnsignedShort();
    int codeLen = in.readInt();
    byte[] codeAry = new byte[codeLen];
    in.readFully(codeAry, 0, codeAry.length);
    // An entry count of 2 means 16 bytes are read.
    int expLen = in.readUnsignedShort()*EXCEPTION_TABLE_ENTRY_SIZE;
    byte[] expAry = new byte[expLen];
    in.readFully(expAry, 0, expAry.length);
    int attribCount = in.readUnsignedShort();
    Attrib[] attribAry = new Attrib[attribCount];
    int y = 0; // number of attributes kept
    for( int x=0; x<attribCount; x++ )
    {
      attribAry[x] = new Attrib(in, cpUtf);
      if( attribAry[x].name.equals(LINE_NUMBER_TABLE_ATTRIB) )
      {
        // Each dropped attribute removes its 6-byte header plus its info. A Code length of 100
        // with a 10-byte LineNumberTable becomes 84.
        len -= (ATTRIB_HEADER_SIZE+attribAry[x].len);
        attribAry[x] = null;
      }
      else
        y++;
    }

    out.writeShort(idx);
    out.writeInt(len); // len
    out.writeShort(maxStack);
    out.writeShort(maxLocals);
    out.writeInt(codeLen);
    out.write(codeAry, 0, codeAry.length);
    out.writeShort(expLen/EXCEPTION_TABLE_ENTRY_SIZE);
    out.write(expAry, 0, expAry.length);
    // y counts only the kept attributes. The loop below skips the null slots, so the count and the
    // entries written match.
    out.writeShort(y);

    for( int x=0; x<attribAry.length; x++ )
    {
      if( attribAry[x] == null ) continue;
      out.writeShort(attribAry[x].nameIndex);
      out.writeInt(attribAry[x].len);
      out.write(attribAry[x].info, 0, attribAry[x].len);
    }
  }

  /**
   * Reads the next constant pool entry from <code>in</code> and writes it to <code>out</code>.
   *
   * @return True if the entry takes two slots in the constant pool, false otherwise.
   */
  private final boolean echoCpInfo(DataInputStream in, DataOutputStream out, int idx)
    throws IOException
  {
    int tag = echoUnsignedByte(in, out);
    // Only these tags are recognised. Any other tag throws and aborts the whole condense.
    switch( tag )
    {
      case CONSTANT_Utf8:
        // readUTF and writeUTF use the same 2-byte-length modified UTF-8 as class-file Utf8
        // entries, so the bytes copy through unchanged.
        cpUtf[idx] = echoUTF(in, out);
        return false;

      case CONSTANT_Integer:
      case CONSTANT_Float:
        echoFully(in, out, 4);
        return false;

      case CONSTANT_Long:
      case CONSTANT_Double:
        echoFully(in, out, 8);
        return true;

      case CONSTANT_Class:
      case CONSTANT_String:
        echoFully(in, out, 2);
        return false;

      case CONSTANT_Fieldref:
      case CONSTANT_Methodref:
      case CONSTANT_InterfaceMethodref:
      case CONSTANT_NameAndType:
        echoFully(in, out, 4);
        return false;
    }
    throw new IOException("Invalid cp tag 0x"+Integer.toHexString(tag));
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final int MAGIC = 0xcafebabe;

  // CP info types
  private static final int CONSTANT_Utf8               = 1;
  private static final int CONSTANT_Integer            = 3;
  private static final int CONSTANT_Float              = 4;
  private static final int CONSTANT_Long               = 5;
  private static final int CONSTANT_Double             = 6;
  private static final int CONSTANT_Class              = 7;
  private static final int CONSTANT_String             = 8;
  private static final int CONSTANT_Fieldref           = 9;
  private static final int CONSTANT_Methodref          = 10;
  private static final int CONSTANT_InterfaceMethodref = 11;
  private static final int CONSTANT_NameAndType        = 12;

  private static final String CODE_ATTRIB = "Code";
  private static final String LINE_NUMBER_TABLE_ATTRIB = "LineNumberTable";

  /**
   * Four 2-byte fields per entry: start, end, handler and catch type.
   */
  private static final int EXCEPTION_TABLE_ENTRY_SIZE = 8;
  /**
   * 2-byte name index plus 4-byte length.
   */
  private static final int ATTRIB_HEADER_SIZE = 6;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Namespace of constant pool utf strings.  Indexed by constant pool index.
   */
  private String[] cpUtf;
}
