/*
 * Drives an Ethernet interface through native calls. doOpen reads the driver properties, opens the
 * device, fetches its MAC address and starts a receive thread that hands each incoming frame to
 * the inherited listener. sendPacket writes frames on the same handle, and doClose stops the
 * receive loop and closes the handle. main is a manual test that sends one broadcast frame and
 * then blocks.
 */
package tridium.nre.qnx.ethernet;

import java.io.ByteArrayOutputStream;

import tridium.nre.DriverException;
import tridium.nre.Nre;
import tridium.nre.drivers.EthernetDriver;
import tridium.nre.util.HexDump;

public class QnxEthernetDriver extends EthernetDriver implements Runnable
{ 	 
	private String deviceName;
	private int handle;
	private byte[] macAddress = new byte[ETHER_ADDR_LENGTH];
	private volatile boolean done = false;
	private boolean debugOn = false;
	
	public void doLoad() throws Exception
	{
	}
	
	public void doOpen() throws Exception
	{	
		String dbg = Nre.platform().getDriverProperty("ethernet.debugOn");
		if (dbg != null)
			debugOn = dbg.trim().equalsIgnoreCase("TRUE");
		else
			debugOn = false;
		
		// deviceName is read from the platform only when it is unset, so a value kept from an
		// earlier open is reused.
		if (deviceName == null)
			deviceName = Nre.platform().getDriverProperty("ethernet.deviceName");
		
		if (debugOn)
			System.out.println("Device Name: " + deviceName);
		
		// A handle of -1 from the native open means failure, and the check comes before the
		// receive thread starts so the thread never runs on an unopened handle.
		handle = open(deviceName, 0);
		if (handle == -1)
			throw new DriverException("Cannot open " + deviceName, "ethernet");
		if (debugOn)
			System.out.println(deviceName + " " + handle);	
		getAddress(deviceName, macAddress);
		if (debugOn)
			HexDump.dump(macAddress);
		new Thread(this, "BVEthDrv").start();
	}
	
	public void doClose() throws Exception
	{
		done = true;
		close(handle);
	}
	
	protected void doUnload() throws Exception
	{
	}
	
	public void getAddress(byte[] address) throws Exception
	{
		// Queries the native layer for the interface named en0, whatever deviceName holds.
		getAddress(new String("en0"), address);
	}
	
	public void sendPacket(byte[] packet) throws Exception
	{
		write(handle, packet, packet.length);
	}
	
	private final native int open(String deviceName, int portOption)
		throws Exception;
	
	private final native int read(int handle, byte[] packet)
		throws Exception;

	private final native void write(int handle, byte[] packet, int packetLen)
		throws Exception;
	
	private final native void close(int handle)
		throws Exception;
		
	private final native void getAddress(String deviceName, byte[] address)
		throws Exception;
	
	public void run()
	{
		// One buffer of the maximum frame size is reused for every read, so each frame is copied
		// into an array of exactly numBytesRead bytes before the listener gets it.
		byte[] readBuf = new byte[MAX_ETHER_LENGTH];
		
		// done is volatile, so doClose from another thread ends the loop once the current read
		// returns; a failed read is printed and the loop keeps going.
		while (!done)
		{
			try
			{
				int numBytesRead = read(handle, readBuf);
				byte[] data = new byte[numBytesRead];
				System.arraycopy(readBuf, 0, data, 0, numBytesRead);
				if (listener != null)
					listener.receivePacket(data);
				else
					System.out.println("Unknown packet received");
			}
			catch (Exception e)
			{
				System.out.println("EthernetDriver error");
				e.printStackTrace();
			}
		}
	}
	
	
	public static void main(String[] args) throws Exception
	{
		QnxEthernetDriver ethernetDriver = new QnxEthernetDriver();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(128);
		byte[] address = new byte[ETHER_ADDR_LENGTH];
		
		ethernetDriver.load();
		if (!ethernetDriver.isLoaded())
			return;
		
		ethernetDriver.getAddress(address);
		
		for (int i = 0; i < ETHER_ADDR_LENGTH; i++)
		{
			bos.write(255);
		}
		
		//source address
		bos.write(address, 0, address.length);
		
		//Frame length
		bos.write(0);
		// The length value 6 counts the six bytes that follow it: the two 130 bytes and the four
		// data bytes.
		bos.write(6);

		//DLPI Ethernet II
		bos.write(130);
		bos.write(130);
		
		//Data
		bos.write(3);
		bos.write(1);
		bos.write(128);
		bos.write(0);
			
		byte[] packet = bos.toByteArray();
		
		HexDump.dump(packet);
		ethernetDriver.sendPacket(packet);
		System.out.println("Packet sent");
		
		// wait forever
		Object lock = new Object();
		try
		{
			synchronized(lock) {lock.wait();}		
		}
		catch (Exception e) {}		
	}
}
