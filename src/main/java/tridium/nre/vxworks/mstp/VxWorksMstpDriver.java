/*
 * Opens MSTP trunks through native calls and gives each open handle its own receive thread, stored
 * in trunkListeners under that handle; the thread passes each frame's source address, data and
 * reply flag to the link listener. Closing a handle marks its listener done, interrupts the
 * thread, removes the entry and then closes the native handle. The setters forward to native code
 * per handle, except the comm port, which is fixed at open.
 */
package tridium.nre.vxworks.mstp;

import tridium.nre.DriverException;
import tridium.nre.drivers.MstpDriver;
import tridium.nre.drivers.MstpFrame;
import tridium.nre.drivers.MstpListener;
import tridium.nre.util.IntHashtable;

public class VxWorksMstpDriver extends MstpDriver
{
    public VxWorksMstpDriver() {}

    protected void doLoad() throws Exception
    {
        loadJNI();
    }

    public void doUnload() throws Exception
    {
        unloadJNI();
    }

    public int doOpen(String commPort, int baudRate, int maxMaster, int maxInfoFrames,
                      int address, int rs485Direction, MstpListener linkListener) throws Exception
    {
        int handle = openJNI(commPort, baudRate, maxMaster, maxInfoFrames, address, rs485Direction);
        // A -1 from the native open becomes a DriverException, so a failed open leaves no thread
        // and no table entry.
        if (handle == -1) throw new DriverException("Cannot open " + commPort, "mstp");

        if (debugOn) System.out.println(commPort + " " + handle);

        MstpTrunkListener trunkListener = new MstpTrunkListener(handle, linkListener);
        Thread t = new Thread(trunkListener, "mstp" + handle);
        t.start();
        // myThread is set after start; run never reads it, and only doClose uses it to interrupt
        // the thread.
        trunkListener.myThread = t;
        trunkListeners.put(handle, trunkListener);

        return handle;
    }

    public void doClose(int handle) throws Exception
    {
        MstpTrunkListener trunkListener = (MstpTrunkListener)trunkListeners.get(handle);
        // A handle that was never opened, or is already closed, has no entry and throws here.
        if (trunkListener == null) throw new Exception("Invalid handle " + handle);
        trunkListener.done = true;
        // If the receive call throws InterruptedException after this, run returns; otherwise done
        // ends the loop at its next check.
        trunkListener.myThread.interrupt();
        trunkListeners.remove(handle);
        closeJNI(handle);
    }

    public void sendFrame(int handle, byte frameType, byte[] data, boolean dataExpectingReply) throws Exception
    {
        // Data of up to 501 bytes is passed on, 502 bytes throws, and null data fails on
        // data.length.
        if (data.length > 501)
            throw new IllegalArgumentException("Invalid frame length " + data.length);
        sendFrameJNI(handle, frameType, data, dataExpectingReply);
    }

    public void setCommPort(int handle, String commPort)
    {
        // comm port is only set at open
    }

    public void setBaudRate(int handle, int baudRate)
    {
        setBaudRateJNI(handle, baudRate);
    }

    public void setMaxMaster(int handle, int maxMaster)
    {
        setMaxMasterJNI(handle, maxMaster);
    }

    public void setMaxInfoFrames(int handle, int maxInfoFrames)
    {
        setMaxInfoFramesJNI(handle, maxInfoFrames);
    }

    public void setAddress(int handle, int address)
    {
        setAddressJNI(handle, address);
    }

    public int getAddress(int handle) throws Exception
    {
        return getAddressJNI(handle);
    }

    class MstpTrunkListener implements Runnable
    {
        int handle;
        MstpListener linkListener;
        Thread myThread;
        boolean done = false;

        public void run()
        {
            // One MstpFrame is reused for every receive on this trunk, and the listener is given
            // its getters' values after each rcvFrameJNI call.
            MstpFrame frame = new MstpFrame();
            while(!done)
            {
                try
                {
                    rcvFrameJNI(handle, frame);
                    if (linkListener != null)
                        linkListener.receiveFrame(frame.getSrcAddr(), frame.getData(),
                                                  frame.getDataExpectingReply());
                }
                catch (InterruptedException e)
                {
                    return;
                }
                catch (Exception e)
                {
                    // Other failures are printed, and the loop keeps reading.
                    e.printStackTrace();
                }
            }
        }

        public MstpTrunkListener(int handle, MstpListener linkListener)
        {
            this.handle = handle;
            this.linkListener = linkListener;
        }
    }

    /**
     * This is true by default, so every successful open prints the port and handle.
     */
    private boolean debugOn = true;
    private IntHashtable trunkListeners = new IntHashtable();

    private final native void loadJNI() throws Exception;
    private final native void unloadJNI() throws Exception;
    private final native int openJNI(String commPort, int baudRate, int maxMaster, int maxInfoFrames, int address, int rs485Direction) throws Exception;
    private final native void closeJNI(int handle) throws Exception;
    private final native int rcvFrameJNI(int handle, MstpFrame frame) throws Exception;
    private final native void sendFrameJNI(int handle, byte frameType, byte[] data, boolean dataExpectingReply) throws Exception;
    private final native void setBaudRateJNI(int handle, int baudRate) throws RuntimeException;
    private final native void setMaxMasterJNI(int handle, int maxMaster) throws RuntimeException;
    private final native void setMaxInfoFramesJNI(int handle, int maxInfoFrames) throws RuntimeException;
    private final native void setAddressJNI(int handle, int address) throws RuntimeException;
    private final native int getAddressJNI(int handle) throws Exception;
}
