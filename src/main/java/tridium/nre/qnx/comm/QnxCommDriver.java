package tridium.nre.qnx.comm;

import java.io.File;
import java.io.IOException;
import java.text.CollationKey;
import java.text.Collator;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

/**
 * QnxCommDriver implements a driver that connects with QNX comm devices.
 */
public class QnxCommDriver implements CommDriver
{

  /**
   * Initialize is run at start up by javax.comm.CommPortIdentifier.
   * Each /dev/serN device (except serconsole) is registered as COMN,
   * and each /dev/sergprsN device as COMGPRSN.
   */
  public void initialize()
  {
    // The pattern accepts only serN and sergprsN, so serconsole and every other device are
    // skipped.
    String[] devNames = new java.io.File("/dev").list();

    int numSer = 0;

    // count the number of serial ports on system. Exclude serconsole
    //
    for(int i = 0; i < devNames.length; i++)
      if (devNames[i].matches("ser(gprs)?[0-9]+")) numSer++;

    // Both passes must use the same pattern, or the arrays sized from the first pass will not
    // match the second.
    osSerialNames = new String[numSer];
    serialNames = new String[numSer];
    int serialPointer = 0;

    for(int i = 0; i < devNames.length; i++)
      if (devNames[i].matches("ser(gprs)?[0-9]+"))
      {
        if (devNames[i].startsWith("sergprs"))
        {
            // Strips "sergprs"; e.g. sergprs2 becomes COMGPRS2.
            int index = Integer.parseInt(devNames[i].substring(7));
            osSerialNames[serialPointer] = "/dev/" + devNames[i];
            serialNames[serialPointer] = "COM" + "GPRS" + index;
            serialPointer++;
        }
        else  // normal serial port
        {
          // Strips "ser", and parseInt drops leading zeros; e.g. ser10 becomes COM10 and ser01
          // becomes COM1.
          int index = Integer.parseInt(devNames[i].substring(3));
          osSerialNames[serialPointer] = "/dev/" + devNames[i];
          serialNames[serialPointer] = "COM" + index;
          serialPointer++;
        }
      }            

    // Order matters: this reorders osSerialNames by the still-unsorted serialNames keys, and only
    // then is serialNames replaced by its own sorted copy. That keeps index i paired in both
    // arrays. Collation is not numeric, so COM1, COM10, COM2 is the result order.
    sort(serialNames, osSerialNames);
    serialNames = sort(serialNames);

    for(int i=0; i<serialNames.length; i++)
    {
      CommPortIdentifier.addPortName(serialNames[i],
                                     CommPortIdentifier.PORT_SERIAL, this);
    }
  }

  /**
   * @param PortName A string representing a port name, ie. COM1, or COM2
   * @param PortType Should be CommPortIdentifier.PORT_SERIAL
   * @return CommPort Will return a valid comm port if QnxCommDriver
   * instantiates one
   */
  public CommPort getCommPort(String PortName, int PortType)
  {
    try
    {
      if (PortType == CommPortIdentifier.PORT_SERIAL)
      {
        // Index i in serialNames pairs with osSerialNames[i]. Unknown names, other port types and
        // failed opens all give null.
        for(int i = 0; i < serialNames.length; i++)
          if (serialNames[i].equals(PortName))
            return new QnxSerialPort(osSerialNames[i]);
        return null;
      }
    }
    catch(java.io.IOException io)
    {
    }
    return null;
  }

  /**
   * @param name A String representing a port name, ie. com1
   * @return String Will return the filename path corresponding to com port
   */
  public String translatePortNameToOSName(String name)
  {
    // Requires initialize to have run. The match is case-sensitive, so com1 does not find COM1.
    for(int i = 0; i < serialNames.length; i++)
      if (serialNames[i].equals(name))
        return osSerialNames[i];
    return null;
  }

  /**
   * @param name A String representing a the qnx name
   * @return String Will return the comm name corresponding to qnx file path
   */
  public String translateOSNameToPortName(String name)
  {
    for(int i = 0; i < osSerialNames.length; i++)
      if (osSerialNames[i].equals(name))
        return serialNames[i];
    return null;
  }

  /**
   * Internal method to arrange the target in the order that the
   * key Strings sort into.
   */
  private final void sort(String []s, Object []t)
  {
    // s supplies the keys and is never reordered; t must be a different array of the same length.
    if (s.length != t.length || s == t)
      throw new IllegalArgumentException();

    Collator collator = Collator.getInstance();
    CollationKey keys[] = new CollationKey[s.length];

    // Cache key Strings (much faster than recalculation).
    //
    for(int i = 0; i < keys.length; i++)
      keys[i] = collator.getCollationKey(s[i]);

    // Shell sort, moving keys and targets in parallel.
    //
    int n = keys.length;
    // The gaps halve each pass; e.g. n = 5 gives gaps 2 then 1. Empty input skips the loop.
    for(int gap = n/2; gap >= 1; gap = gap/2)
      for(int i = gap; i < n; i++)
      {
        CollationKey v = keys[i];
        Object vt = t[i];
        int j = i;
        while(j >= gap && v.compareTo(keys[j-gap]) < 0) {
          keys[j] = keys[j-gap];
          t[j] = t[j-gap];
          j -= gap;
        }
        keys[j] = v;
        t[j] = vt;
      }
  }

  /**
   * Returns a sorted copy of the given Strings.
   */
  public String[] sort(String []s)
  {
    String[] result = new String[s.length];
    System.arraycopy(s, 0, result, 0, s.length);
    // The original s is left unchanged; only the copy is reordered.
    sort(s, result);
    return result;
  }

////////////////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////////////////

  private String[] serialNames;
  private String[] osSerialNames;
}
