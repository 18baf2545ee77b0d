/*
 * Windows Ethernet driver that opens a native device handle, reads the adapter's MAC address, and
 * sends raw frames through native calls in the "ethernet" library. doOpen must run before sending,
 * because it sets the handle and starts a "BWEthDrv" thread whose run method blocks in native
 * startReception. Frames handed to receivePacket go to the listener. doClose sets the shared
 * volatile done flag and closes the handle, which stops that loop.
 */
package tridium.nre.win32.ethernet;

import java.io.ByteArrayOutputStream;

import tridium.nre.DriverException;
import tridium.nre.Nre;
import tridium.nre.drivers.EthernetDriver;
import tridium.nre.util.HexDump;

public class Win32EthernetDriver
    extends EthernetDriver
    implements Runnable
{  
  private static final int LLC_LENGTH_OFFSET = 12;
  
  private static final int DSAP_OFFSET = 14;
  private static final int SSAP_OFFSET = 15;
  private static final int LLC_CONTROL_OFFSET = 16;
  
  private String deviceName;
  private int handle;
  /**
   * Filled from the open device in doOpen and only dumped there when debugging.
   */
  private byte[] macAddress = new byte[ETHER_ADDR_LENGTH];
  private byte[] inBuffer;
  /**
   * Volatile because doClose writes it on the caller's thread while the receive thread reads it in
   * run.
   */
  private volatile boolean done = false;
  private boolean debugOn = false;
  
  public void doLoad() throws Exception { loadLibrary("ethernet"); }

  public void doOpen() throws Exception
  {
    String dbg = Nre.platform().getDriverProperty("ethernet.debugOn");
    if (dbg != null)
    {
      // Any value other than "TRUE", ignoring case and surrounding spaces, leaves debug output
      // off.
      debugOn = dbg.trim().equalsIgnoreCase("TRUE") ? true
                                                    : false;
    }
    else
    {
      debugOn = false;
    }
    
    // A device name already held is reused, so the driver property is only read when none is set.
    if (deviceName == null)
    {
      deviceName = Nre.platform().getDriverProperty("ethernet.deviceName");
    }
    
    if (debugOn) System.out.println("Device Name: " + deviceName);
    
    handle = open(deviceName); 
    // The native open reports failure as -1, so nothing after this runs without a valid handle.
    if (handle == -1) throw new DriverException("Cannot open " + deviceName, "ethernet");

    if (debugOn) System.out.println(deviceName + " " + handle);
    getAddress(handle, macAddress);
    if (debugOn) HexDump.dump(macAddress);
    // Cleared before the thread starts so that reopening after doClose runs the receive loop
    // again.
    done = false;
    new Thread(this, "BWEthDrv").start();
  }

  public void doClose()
    throws Exception
  {
    // Set before close so that the loop in run stops instead of calling startReception again.
    done = true;
    close(handle);
  }

  protected void doUnload()
    throws Exception
  {
  }

  public void getAddress(byte[] mac)
    throws Exception
  {
    getAddress(handle, mac);
  }
  
  public void sendPacket(byte[] packet)
    throws Exception
  {
    send(handle, packet, packet.length);
  }
  
  private final native int open(String deviceName)
    throws Exception;

  private final native int startReception(int handl)
    throws Exception;

  private final native int stopReception(int handl)
    throws Exception;

  private final native void send(int handl, byte[] buffer, int size)
    throws Exception;
  
  private final native void close(int handl)
    throws Exception;

  private final native void getAddress(int handl, byte[] addr)
    throws Exception;

  public void run()
  {
    // Sized to the largest Ethernet frame and allocated once for each run of the receive thread.
    inBuffer = new byte[MAX_ETHER_LENGTH];

    while (!done)
    {
      try
      {
        startReception(handle);
        
        // startReception is not expected to return; if it does,
        // reception has ended, so stop the receive loop.
        done = true;
        
      }
      catch (Exception e)
      {
        System.out.println("EthernetDriver error");
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Exceptions from the listener are caught and printed here, so they never reach the caller.
   */
  public void receivePacket(byte[] packet)
  {
    try
    {
      if(listener != null)
      {
        listener.receivePacket(packet);
      }
      else
        System.out.println("Unknown packet received");
    }
    catch(Exception e)
    {
      System.out.println("EthernetDriver: receivePacket error");
      e.printStackTrace();
    }
  }

  /**
   * Loads the driver and sends one hand-built frame without calling doOpen, then blocks for good.
   */
  public static void main(String args[])
    throws Exception
  {
    Win32EthernetDriver drv = new Win32EthernetDriver();
    ByteArrayOutputStream s = new ByteArrayOutputStream(128);
    byte[] macAddress = new byte[ETHER_ADDR_LENGTH];
    
    drv.load();
    if(!drv.isLoaded()) return;
    drv.getAddress(macAddress);

    // Destination is the broadcast address, six bytes of 0xff, followed by this adapter's MAC as
    // source.
    for(int i = 0; i < ETHER_ADDR_LENGTH; i++)
      s.write(0xff);

    s.write(macAddress, 0, macAddress.length);

    // Length field, big-endian 0x0006, matching the six bytes written after it: 0x82, 0x82, 3, 1,
    // 0x80, 0.
    s.write(0);
    s.write(6);

    s.write(0x82);
    s.write(0x82);

    s.write(3);
    s.write(1);
    s.write(0x80);
    s.write(0);
    
    // 6 + 6 + 2 + 6 gives a 20-byte frame.
    byte[] packet = s.toByteArray();

    HexDump.dump(packet);
    
    drv.sendPacket(packet);

    System.out.println("Packet sent");

    Object waiter = new Object();
    
    try
    {
      synchronized(waiter)
      {
        // Nothing ever notifies waiter, so the main thread waits here indefinitely.
        waiter.wait();
      }
    }
    catch(Exception e)
    {
    }
  }
}
