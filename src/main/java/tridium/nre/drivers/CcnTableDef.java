/*
 * Identifies one table on a CCN module by address, bus, 16-bit type, instance, block number and
 * block size, along with a fixed 8-byte name and a pid that the constructor sets and setPid can
 * replace. Instances go to CcnDriver's changeTableName, readTable and writeTable.
 */
package tridium.nre.drivers;

/**
 * The CcnTableDef defines a table on the ALC/CCN module.
 */
public class CcnTableDef
  implements CcnDefSettablePid
{

  private static final String get4DigHexString(int val)
  {
    // Zero-pads to four hex digits, e.g. type 0x1a gives "00001a" and then "001a"; with the
    // caller's 0xffff mask, a type of -1 prints as "ffff".
    String s = "0000" + Integer.toHexString(val);
    return s.substring(s.length() - 4);
  }

  public String toString()
  {
    String s = "";
    s += "[addr="+ (address&0xff) + ",";
    s += "bus="+ (bus&0xff) + ",";
    s += "type=0x"+ get4DigHexString(type & 0xffff) + ",";
    s += "inst="+ (instance&0xff) + ",";
    s += "bkNo="+ (blockNumber&0xff)+ ",";
    s += "bkSz="+ (blockSize&0xff) + "]";
    return s;
  }
  public void setPid(byte pid)
  {
    this.pid = pid;
  }
  public byte getAddress() { return address; }
  public byte getBus() { return bus; }
  /**
   * Returns the internal array, not a copy.
   */
  public byte[] getName() { return name; }
  public short getType() { return type; }
  public byte getInstance() { return instance; }
  public byte getBlockNumber() { return blockNumber; }
  public byte getBlockSize() { return blockSize; }
  public byte getPid() { return pid; }

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  public CcnTableDef(byte address, byte bus, byte[] name, short type, byte instance,
                      byte blockNumber, byte blockSize, byte pid)
  {
    int  nameBufLen = 8;
    this.address = address;
    this.bus = bus;
    this.name = new byte[nameBufLen];
    for (int i = 0; i < nameBufLen; i++)
    {
      this.name[i] = 0;
    }
    if (name != null)
    {
      // At most 8 name bytes are kept; a shorter or null name leaves the remaining bytes at 0.
      int len = (name.length > nameBufLen ? nameBufLen : name.length);
      for (int i = 0; i < len; i ++)
        this.name[i] = name[i];
    }

    this.type = type;
    this.instance = instance;
    this.blockNumber = blockNumber;
    this.blockSize = blockSize;
    this.pid = pid;
  }

  private byte address;
  private byte bus;
  private byte name[];
  private short type;
  private byte instance;
  private byte blockNumber;
  private byte blockSize;
  private byte pid;
}
