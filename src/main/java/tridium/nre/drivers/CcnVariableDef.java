/*
 * Holds one variable definition: a device address and bus, a fixed 8-byte name, a 16-bit number, a
 * force level and a force description, plus a pid set afterwards through setPid. The constructor
 * normalizes the name to exactly 8 bytes. toString prints each numeric field as an unsigned value.
 */
package tridium.nre.drivers;

//-------------------------------------------------------------------
public class CcnVariableDef implements CcnDefSettablePid
{

	//////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////	
	byte address = 0;
	byte bus = 0;
	byte[] name;
	short number = 0;
	byte forceLevel= 0;
	byte forceDescription = 0;
	/**
	 * Not passed to the constructor and not printed by toString; it changes only through setPid.
	 */
	byte pid = 0;
		
	//////////////////////////////////////////////////////////////////
	// Utility
	//////////////////////////////////////////////////////////////////
	public String toString()
	{
		String s = "";
		s += "[addr=";
		// Masking turns the signed byte into its unsigned value, so an address byte of -1 prints
		// as 255.
		s += address & 0xff;
		s += ",";
		s += "bus=";
		s += bus & 0xff;
		s += ",";
		s += "name=";
		// Decodes with the platform default charset; name always has 8 bytes here, so trailing
		// spaces appear in the output.
		s += new String(name);
		s += ",";
		s += "no=";
		// Masking with 0xffff prints the short unsigned, so -1 prints as 65535.
		s += number & 0xffff;
		s += ",";
		s += "fcLvl=";
		s += forceLevel & 0xff;
		s += ",";
		s += "fcDesc=";
		s += forceDescription & 0xff;
		s += "]";

		return s;
	}
	
	public void setPid(byte pid)
	{
		this.pid = pid;
	}
	
	//////////////////////////////////////////////////////////////////
	// Accessors
	//////////////////////////////////////////////////////////////////
	public byte getAddress()                        { return address; }
	public byte getBus()                            { return bus; }
	/**
	 * Returns the internal array itself, so a caller that changes it changes this definition.
	 */
	public byte[] getName()                         { return name; }
	public short getNumber()                        { return number; }
	public byte getForceLevel()                     { return forceLevel; }
	public byte getForceDescription()               { return forceDescription; }
	
	//////////////////////////////////////////////////////////////////
	// Construction
	//////////////////////////////////////////////////////////////////			
	public CcnVariableDef(
		byte address,
		byte bus,
		byte[] name,
		short number,
		byte forceLevel,
		byte forceDescription)
	{
		this.address = address;
		this.bus = bus;
		// name is always 8 bytes, truncated or padded with spaces
		this.name = new byte[8];
		for (int i = 0; i < 8; i++) this.name[i] = (byte) ' ';
		if (name != null) 
		{
			// A 10-byte name keeps its first 8 bytes; the 3-byte name ABC becomes ABC followed by
			// five spaces; a null name leaves eight spaces.
			int len = (name.length <= 8 ? name.length : 8);
			for (int i = 0; i < len; i++)
				this.name[i] = name[i];
		}
		this.number = number;
		this.forceLevel = forceLevel;
		this.forceDescription = forceDescription;
	}
}
