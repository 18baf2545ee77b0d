/*
 * Maps up to MAX_HANDLE + 1 LON device names onto slot indices, each slot owning an input and an
 * output stream on the same /dev node plus its own 255-byte read buffer; open returns the slot
 * index, which write and read then take as the handle.
 */
package tridium.nre.qnx.lon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import tridium.nre.drivers.LonDriver;

public class QnxLonDriver extends LonDriver
{
	private final static int MAX_HANDLE = 3;
	private static int nextHandle = 0;
	byte [][] readBuffer = new byte[MAX_HANDLE + 1][255];
	private FileInputStream[] in = new FileInputStream[MAX_HANDLE + 1];
	private FileOutputStream[] out = new FileOutputStream[MAX_HANDLE + 1];
	private String[] devNames = new String[MAX_HANDLE + 1];
	
	public int open(String devName) throws Exception
	{
		int freeIndex = -1;
		for (int i= 0; i < devNames.length; i++)
		{
			if (devNames[i] == null || devNames[i].length() == 0)
			{
				freeIndex = i;
				break;
			}
			if (devNames[i].equals(devName))
				return i;
		}
		if (freeIndex == -1)
			throw new Exception("All available lon ports in use.");
		
		// The node path is the lowercased device name under /dev, so "LON1" opens /dev/lon1.
		File f = new File("/dev/" + devName.toLowerCase());
		in[freeIndex] = new FileInputStream(f);
		out[freeIndex] = new FileOutputStream(f);
		devNames[freeIndex] = devName;
		
		return freeIndex;
	}
	
	public void write(int ldvHandle, byte[] data) throws Exception
	{
		out[ldvHandle].write(data, 0, data.length);
	}
	
	public byte[] read(int ldvHandle) throws Exception
	{
		int len = 0;
		
		if ((ldvHandle < 0) || (ldvHandle > MAX_HANDLE))
			throw new IllegalArgumentException("Invalid ldvHandle: " + ldvHandle);
		
		// Reads at most 255 bytes; the result is copied to an exact-length array because the slot
		// buffer is reused, and end of stream gives null.
		len = in[ldvHandle].read(readBuffer[ldvHandle]);
		if (len == -1)
			return null;
		byte[] msg = new byte[len];
		System.arraycopy(readBuffer[ldvHandle], 0, msg, 0, len);
		return msg;
	}
	
	
	private static final void debug(String s)
	{
		System.out.println(s);
	}
}
