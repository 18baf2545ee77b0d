/*
 * Drives a native Ethernet device. Opening reads a debug flag from driver properties, opens the
 * device, fetches its MAC address and starts a reader thread that hands each received frame to the
 * listener. Sending writes a caller-built frame through the stored handle, and closing sets done
 * before closing that handle. The main method sends one broadcast test frame and then blocks.
 */
package tridium.nre.vxworks.ethernet;

import java.io.ByteArrayOutputStream;

import tridium.nre.DriverException;
import tridium.nre.Nre;
import tridium.nre.drivers.EthernetDriver;
import tridium.nre.util.HexDump;

public class VxWorksEthernetDriver extends EthernetDriver implements Runnable
{
    public VxWorksEthernetDriver() {}

    public void doLoad() throws Exception
    {
    }

    public void doOpen() throws Exception
    {
        String debug = Nre.platform().getDriverProperty("ethernet.debugOn");
        // The match is trimmed and case-insensitive, so " true " enables debugging, while a
        // missing property or any other value leaves it off.
        if (debug != null) debugOn = (debug.trim().equalsIgnoreCase("TRUE"));
        else debugOn = false;

        deviceName = "fei";
        handle = open(deviceName, 0);
        // The native open reports failure as -1, which becomes a DriverException, so no reader
        // thread starts on a bad handle.
        if (handle == -1) throw new DriverException("Cannot open " + deviceName, "ethernet");
        if (debugOn) System.out.println(deviceName + " " + handle);

        getAddress(handle, mac);
        if (debugOn) HexDump.dump(mac);

        // The thread starts last, so it reads only once the handle and MAC address are set.
        new Thread(this, "BVEthDrv").start();
    }

    public void doClose() throws Exception
    {
        // done is volatile, so the reader thread's loop sees this change.
        done = true;
        close(handle);
    }

    protected void doUnload() throws Exception
    {
    }

    public void getAddress(byte[] address) throws Exception
    {
        getAddress(handle, address);
    }

    public void sendPacket(byte[] b) throws Exception
    {
        write(handle, b, b.length);
    }

    private String deviceName;
    private int handle;
    private byte[] mac = new byte[ETHER_ADDR_LENGTH];
    private volatile boolean done = false;
    private boolean debugOn = false;

    private final native int open(String name, int type) throws Exception;
    private final native int read(int hdl, byte[] buf) throws Exception;
    private final native void write(int hdl, byte[] buf, int len) throws Exception;
    private final native void close(int hdl) throws Exception;
    private final native void getAddress(int hdl, byte[] address) throws Exception;
    
    public void run()
    {
        byte[] ethFrame = new byte[MAX_ETHER_LENGTH];
        while (!done)
        {
            try
            {
                int len = read(handle, ethFrame);
                // Each frame is copied into an array of exactly len bytes, so a 60-byte read
                // yields a 60-byte array that the listener keeps while ethFrame is reused.
                byte[] newFrame = new byte[len];
                System.arraycopy(ethFrame, 0, newFrame, 0, len);
                if (listener != null) listener.receivePacket(newFrame);
                else System.out.println("Unknown packet received");
            }
            catch(Exception e)
            {
                // Errors are printed and the loop carries on, so one failed read does not stop
                // reception.
                System.out.println("EthernetDriver error");
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        VxWorksEthernetDriver driver = new VxWorksEthernetDriver();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
        byte[] myAddr = new byte[ETHER_ADDR_LENGTH];

        driver.load();
        if (!driver.isLoaded()) return;

        driver.getAddress(myAddr);

        // Dest MAC address
        for(int i = 0; i < ETHER_ADDR_LENGTH; i++)
            baos.write(0xFF);

        // Source address
        baos.write(myAddr, 0, myAddr.length);

        // LLC length
        baos.write(0x00);
        // Six bytes follow the length: DSAP, SSAP, control and the three NPDU bytes.
        baos.write(0x06);

        // DSAP
        baos.write(0x82);

        // SSAP
        baos.write(0x82);

        // LLC control, then NPDU (version, control, message type)
        baos.write(3);
        baos.write(1);
        baos.write(0x80);
        baos.write(0);

        byte[] frame = baos.toByteArray();
        HexDump.dump(frame);
        driver.sendPacket(frame);
        System.out.println("Packet sent");

        Object lock = new Object();
        try
        {
            synchronized(lock)
            {
                // Nothing ever notifies lock, so main blocks here indefinitely.
                lock.wait();
            }
        }
        catch(Exception e)
        {}
    }
}
