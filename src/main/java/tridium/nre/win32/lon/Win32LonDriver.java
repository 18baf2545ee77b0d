/*
 * Windows LonWorks driver built on native open, read and write calls from the "lon" library.
 * Opening a device registers a reusable receive buffer for its handle, then resets the card by
 * resending a command until it is echoed. read needs that buffer, so a handle must pass through
 * open or init before read is used.
 */
package tridium.nre.win32.lon;

import tridium.nre.drivers.LonDriver;
import tridium.nre.util.IntHashtable;

public class Win32LonDriver
  extends LonDriver
{
  /**
   * One 255-byte buffer per handle, reused by every read on that handle, so each read overwrites
   * the array the previous read returned.
   */
  IntHashtable bufsByHandle = new IntHashtable(4);
  
  public void doLoad()
    throws Exception
  {
    loadLibrary("lon");
  }

  public int open(String name)
    throws Exception
  {
    int ldvHandle = ldvOpen(name);
    if(ldvHandle == -1)
    {
      throw new Exception("Unable to open lonworks driver");
    }
    init(ldvHandle);
    System.out.println("Opened lonworks " + name);
    return ldvHandle;
  }
  
  public void init(int ldvHandle)
    throws Exception
  {
    byte[] command = new byte[2];

    byte[] reply = new byte[128];
    boolean reset = false;
    boolean done = false;
    byte[] buff = new byte[255];
    // Registered before emptyReceive, because emptyReceive calls read, which throws for an
    // unregistered handle.
    bufsByHandle.put(ldvHandle, buff);
    
    emptyReceive(ldvHandle);

    command[0] = 80;
    command[1] = 0;
    
    // Repeat the command until the card echoes it back.
    while (!done)
    {
      ldvWrite(ldvHandle, command);

      try
      {
        Thread.sleep(3000);
      }
      catch (InterruptedException ie)
      {
      }
      // Cleared so that a reply byte of 80 left over from an earlier pass can't be taken as this
      // pass's echo.
      reply[0] = 0;
      
      ldvRead(ldvHandle, reply);

      // A first reply byte of 80 matches command[0], so the card has answered. Any other byte
      // marks a reset in progress and drains pending input before the next try.
      if (reply[0] == 80)
      {
        done = true;
        if (reset)
        {
          debug("LON Card reset complete!!");
        }
      }
      else
      {
        debug("LON Card Resetting!!");
        reset = true;
        emptyReceive(ldvHandle);
      }
    }
  }

  /**
   * Waits 100 ms, then reads until read returns null, discarding every message already queued.
   */
  private final void emptyReceive(int ldvHandle)
    throws Exception
  {
    try
    {
      Thread.sleep(100);
  
      byte[] read = read(ldvHandle);
  
      while (read != null)
      {
        read = read(ldvHandle);
      }
    }
    catch (InterruptedException ie)
    {
    }
  }
  
  public void write(int ldvHandle, byte[] buffer)
      throws Exception
  {
    ldvWrite(ldvHandle, buffer);
  }

  public byte[] read(int ldvHandle)
      throws Exception
  {
    byte[] buff = (byte [])bufsByHandle.get(ldvHandle);
    if (buff == null)
    {
      throw new IllegalArgumentException("Invalid ldvHandle");
    }
    // The native read signals no data with -1, which becomes null here.
    if (ldvRead(ldvHandle, buff) == -1)
    {
      return null;    
    }
    return buff;
    
  }
  
  private final native int ldvOpen(String name);

  private final native int ldvRead(int handle, byte[] buffer)
      throws Exception;
  
  private final native void ldvWrite(int handle, byte[] buffer)
    throws Exception;

  private final native void ldvClose(int handle)
    throws Exception;
  
  private final static void debug(String s)
  {
    System.out.println(s);
  }
  
}
