/*
 * Opens a LonWorks device by name through native code, and reads into one of four fixed 255-byte
 * buffers chosen by handle. A read returns that buffer, or null when the native read reports -1.
 */
package tridium.nre.vxworks.lon;

import tridium.nre.drivers.LonDriver;

public class VxWorksLonDriver extends LonDriver
{
    public VxWorksLonDriver()
    {
    }
    
    public int open(String lonDeviceName) throws Exception
    {
        if (lonDeviceName == null) throw new Exception("Must specify lon device name in drivers.properties");
        
        int handle = ldvOpen(lonDeviceName);
        if (handle == -1) throw new Exception("Unable to open lonworks driver");

        debug("Opened " + getName() + " / " + lonDeviceName);
        return handle;
    }

    public void write(int ldvHandle, byte[] b) throws Exception
    {
        ldvWrite(ldvHandle, b);
    }

    public byte[] read(int ldvHandle) throws Exception
    {
        // Handles 1 to 4 map to buffers 0 to 3, so handle 3 reads into readBuffer[2], while 0 or 5
        // throws.
        if (ldvHandle < 1 || ldvHandle > 4) throw new IllegalArgumentException("Invalid ldvHandle: " + ldvHandle);
        int len = ldvRead(ldvHandle, readBuffer[ldvHandle-1]);
        if (len == -1) return null;
        else return readBuffer[ldvHandle-1];
    }
    
    private final native int ldvOpen(String deviceName);
    private final native int ldvRead(int ldvHandle, byte[] buf) throws Exception;
    private final native void ldvWrite(int ldvHandle, byte[] buf) throws Exception;
    private final native void ldvClose(int ldvHandle) throws Exception;
    
    private static final void debug(String s)
    {
        System.out.println(s);
    }
    
    byte[][] readBuffer = new byte[4][255];
}
