/*
 * Describes one object parameter on a CCN module by address, bus, object class, parameter number
 * and class, block number and data size, with a fixed 8-byte name. The pid is not a constructor
 * argument: it stays 0 until setPid is called through CcnDefSettablePid. Instances go to
 * CcnDriver.readObjectData.
 */
package tridium.nre.drivers;

/**
 * The CcnObjectDef defines an object type on an ALC/CCN module.
 */
public class CcnObjectDef
  implements CcnDefSettablePid
{
  public String toString()
  {
    String s = "";
    // Bytes are masked so they print unsigned, e.g. an address byte of -1 prints as 255;
    // objectClass is masked to 16 bits the same way.
    s += "[addr="+ (address&0xff) + ",";
    s += "bus="+ (bus&0xff) + ",";
    s += "objCls="+ (objectClass&0xffff) + ",";
    s += "parNo="+ (paramNumber&0xff) + ",";
    s += "parCls="+ (paramClass&0xff)+ ",";
    s += "blkNo="+ (blockNumber&0xff)+ ",";
    s += "dataSz="+ (dataSize&0xff) + "]";
    return s;
  }
  public void setPid(byte pid) { this.pid = pid;}
  public byte getAddress() { return address; }
  public byte getBus() { return bus; }
  /**
   * Returns the internal array itself, so changes made by the caller show up in this object.
   */
  public byte[] getName() { return name; }
  public short getObjectClass() { return objectClass; }
  public byte getParamNumber() { return paramNumber; }
  public byte getParamClass() { return paramClass; }
  public byte getBlockNumber() { return blockNumber; }
  public byte getDataSize() { return dataSize; }
  public byte getPid() { return pid; }

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  public CcnObjectDef(byte address, byte bus, byte[] name, short objectClass, byte
                      paramNumber, byte paramClass, byte blockNumber,
                      byte dataSize)
  {
    int nameBufLen = 8;
    this.address = address;
    this.bus = bus;
    this.name = new byte[nameBufLen];
    if (name != null)
    {
      // A name longer than 8 bytes keeps only its first 8; a 3-byte name leaves bytes 3 to 7 at 0,
      // and a null name leaves all 8 at 0.
      int len = (name.length > nameBufLen ? nameBufLen : name.length);
      for (int i = 0; i < len; i ++)
        this.name[i] = name[i];
    }

    this.objectClass = objectClass;
    this.paramNumber = paramNumber;
    this.paramClass = paramClass;
    this.blockNumber = blockNumber;
    this.dataSize = dataSize;
  }


  private byte address;
  private byte bus;
  private byte[] name;
  private short objectClass;
  private byte paramNumber;
  private byte paramClass;
  private byte blockNumber;
  private byte dataSize;
  private byte pid;

}
