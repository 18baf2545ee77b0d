/*
 * Maps a serial port name to a native port index, then passes EIB traffic through native open,
 * close, read and write calls that share the returned integer handle. The main method is a manual
 * test: it opens COM2, writes two fixed byte sequences in order, reads once and hex-dumps the
 * buffer.
 */
package tridium.nre.vxworks.eibSerial;

import tridium.nre.drivers.EibSerialDriver;
import tridium.nre.util.HexDump;

public class VxWorksEibSerialDriver extends EibSerialDriver
{
    public int open(String portName)
    {
        // Only the exact strings "COM1" and "COM2" are accepted, as 0 and 1; "com1" throws, and a
        // null name fails with a NullPointerException.
        if (portName.equals("COM1")) return open(0);
        else if (portName.equals("COM2")) return open(1);
        else throw new IllegalArgumentException("EIB Serial must specify COM1 or COM2");
    }

    private final native int open(int portType);
    public native void close(int eibHandle);
    public native int read(int eibHandle, byte[] buf, int len) throws Exception;
    public native void write(int eibHandle, byte[] buf, int len) throws Exception;

    public static void main(String[] args)
    {
        try
        {
            byte[] ptp = new byte[] { (byte)0xA5, 0x46, 0x01, 0x01, 0x16, (byte)0x00 };
            byte[] restart = new byte[] { (byte)0x24, 0x4C, 0x01, 0x01, 0x16 };

            VxWorksEibSerialDriver driver = new VxWorksEibSerialDriver();
            int handle = driver.open("COM2");
            System.out.println("VxWorksEibSerialDriver handle: " + handle);

            driver.write(handle, ptp, ptp.length);
            driver.write(handle, restart, restart.length);

            byte[] b = new byte[32];
            int amount = driver.read(handle, b, b.length);
            System.out.println("VxWorksEibSerialDriver read " + amount);
            // The whole 32-byte buffer is dumped, not just the amount bytes that were read.
            HexDump.dump(b);
        }
        catch(Throwable t) { t.printStackTrace(); }
    }
}
