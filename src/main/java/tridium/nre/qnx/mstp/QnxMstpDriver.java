/*
 * Runs MSTP trunks through native calls, backed by an mstp daemon that doLoad starts when
 * /dev/mstp1 is absent. doOpen maps a COMx port name to a serial device, claims one of four trunk
 * slots, opens the trunk natively and starts a listener thread that delivers received frames to
 * the caller's MstpListener. The native handle is stored in its slot and keys the listener table,
 * so doClose can stop the thread, free the slot and close the trunk by handle alone.
 */
package tridium.nre.qnx.mstp;

import java.io.File;

import tridium.nre.DriverException;
import tridium.nre.drivers.MstpDriver;
import tridium.nre.drivers.MstpFrame;
import tridium.nre.drivers.MstpListener;
import tridium.nre.util.IntHashtable;

public class QnxMstpDriver extends MstpDriver
{	
	private boolean debugOn = false;

	private IntHashtable trunkListeners = new IntHashtable();

	Process mstpd;
	private int[] trunkHandles = new int[4];


	protected void doLoad() throws Exception
	{
		File mstpFile = new File("/dev/mstp1");
		if (!mstpFile.exists())
		{
			// The daemon is started with four trunks, and the node is polled up to 10 times at 100
			// ms, about one second; loading continues even if the node never appears.
			mstpd = Runtime.getRuntime().exec("/proc/boot/mstp -n 4");
			for (int i = 0; i < 10 && !mstpFile.exists(); i++)
				Thread.sleep(100);
		}
		else
			System.out.println("MSTP daemon already running");
		
		// -1 marks a free trunk slot, which both doOpen and doClose rely on.
		trunkHandles[0] = trunkHandles[1] = trunkHandles[2] = trunkHandles[3] = -1;
	}
	
	public void doUnload() throws Exception
	{
		// Only a daemon this driver started is destroyed; one found already running is left alone.
		if (mstpd != null)
		{
			mstpd.destroy();
			mstpd = null;
		}
	}
	

	public int doOpen(String devName, int baudRate, int maxMasters, int nMaxInfoFrames,
		int deviceAddress, int nReceiveBufferSize, MstpListener linkListener) throws Exception
	{
		String devSerName = "";
		String trunkDev = "";
		
		if (!devName.startsWith("COM"))
			throw new DriverException("port name does not start with COMx", "mstp");
		// Everything after the COM prefix is kept, so "COM2" becomes /dev/ser2.
		devSerName = "/dev/ser" + devName.substring(3,devName.length());
		
		if (debugOn)
			System.out.println("devSerName = " + devSerName);
		
		int i;
		
		for (i = 0; i < 4; i++)
		{
			// Slot i selects trunk device /dev/mstp(i+1), so a free slot 0 gives /dev/mstp1; when
			// no slot is free the loop ends with i equal to 4.
			if (trunkHandles[i] == -1)
			{
				// found a free one
				trunkDev = "/dev/mstp" + (i + 1);
				break;
			}
		}
		// no free ones
		if (i == 4)
			throw new DriverException("All MSTP trunks in use", "mstp");
		int trunkHandle = openJNI(trunkDev, devSerName, baudRate, maxMasters, nMaxInfoFrames, deviceAddress, nReceiveBufferSize);
		if (trunkHandle == -1)
			throw new DriverException("Cannot open " + trunkDev + " using " + devName, "mstp");
		// The slot stores the native handle rather than its index, which is why doClose searches
		// the slots by value.
		trunkHandles[i] = trunkHandle;
		
		if (debugOn)
			System.out.println(devName + " " + trunkHandle);	
		MstpTrunkListener listener = new MstpTrunkListener(trunkHandle, linkListener);
		Thread listenerThread = new Thread(listener, "mstp" + trunkHandle);
		listenerThread.start();
		// myThread is set so doClose can interrupt this thread, and the listener is registered
		// under its handle for doClose's lookup.
		listener.myThread = listenerThread;
		trunkListeners.put(trunkHandle, listener);
		
		return trunkHandle;
	}
	
	
	public void doClose(int trunkHandle) throws Exception
	{
		MstpTrunkListener listener = (MstpTrunkListener)trunkListeners.get(trunkHandle);
		if (listener == null)
			throw new Exception("Invalid handle " + trunkHandle);
		// done stops the loop after the current receive, and the interrupt lets the listener leave
		// through its InterruptedException handler; the native close comes last, after the Java
		// bookkeeping is cleared.
		listener.done = true;
		listener.myThread.interrupt();
		trunkListeners.remove(trunkHandle);
		// remove from trunkHandles
		for (int i = 0; i < 4; i++)
		{
			if (trunkHandles[i] == trunkHandle)
			{
				trunkHandles[i] = -1;
				break;
			}
		}
		closeJNI(trunkHandle);
	}
	
	public void sendFrame(int trunkHandle, byte sourceAddress, byte[] data, boolean replyExpected)
		throws Exception
	{
		// Frames longer than 501 data bytes are refused before reaching native code.
		if (data.length > 501)
			throw new IllegalArgumentException("Invalid frame length " + data.length);
		sendFrameJNI(trunkHandle, sourceAddress, data, replyExpected);
	}

	public void setCommPort(int trunkHandle, String commPort)
	{	
	}
	
	public void setBaudRate(int trunkHandle, int baudRate)
	{
		setBaudRateJNI(trunkHandle, baudRate);	
	}
	
	public void setMaxMaster(int trunkHandle, int maxMaster)
	{
		setMaxMasterJNI(trunkHandle, maxMaster);
	}

	public void setMaxInfoFrames(int trunkHandle, int maxInfoFrames)
	{
		setMaxInfoFramesJNI(trunkHandle, maxInfoFrames);
	}
	public void setAddress(int trunkHandle, int address)
	{
		setAddressJNI(trunkHandle, address);
	}
	
	public int getAddress(int trunkHandle) throws Exception
	{
		return getAddressJNI(trunkHandle);
	}

	private final native void loadJNI() throws Exception;

	private final native void unloadJNI()
		throws Exception;

	private final native int openJNI(String trunkDev, String serialDev, int baudRate, int maxMasters,
		int nMaxInfoFrames, int deviceAddress, int nReceiveBufferSize)
		throws Exception;

	private final native void closeJNI(int trunkHandle)
		throws Exception;
	
	private final native int rcvFrameJNI(int trunkHandle, MstpFrame frame)
		throws Exception;

	private final native void sendFrameJNI(int trunkHandle, byte sourceAddress, byte[] data,
		boolean replyExpected) throws Exception;

	private final native void setBaudRateJNI(int trunkHandle, int baudRate)
		throws RuntimeException;

	private final native void setMaxMasterJNI(int trunkHandle, int maxMaster)
		throws RuntimeException;

	private final native void setMaxInfoFramesJNI(int trunkHandle, int maxInfoFrames)
		throws RuntimeException;

	private final native void setAddressJNI(int trunkHandle, int address)
		throws RuntimeException;

	private final native int getAddressJNI(int trunkHandle)
		throws Exception;

	class MstpTrunkListener implements Runnable
	{
		int trunkHandle;
		MstpListener linkListener;
		Thread myThread;
		boolean done = false;
		
		public void run()
		{
			// One MstpFrame is reused: rcvFrameJNI fills it on each pass, and its fields are read
			// out before the next receive.
			MstpFrame frame = new MstpFrame();
			
			while (!done)
			{
				try
				{
					rcvFrameJNI(trunkHandle, frame);
					if (linkListener != null)
						linkListener.receiveFrame(frame.getSrcAddr(), frame.getData(), frame.getDataExpectingReply());
				}
				catch (InterruptedException ie)
				{
					// InterruptedException ends the thread at once; any other exception is printed
					// and receiving continues.
					return;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		public MstpTrunkListener(int trunkHandle, MstpListener listener)
		{
			this.trunkHandle = trunkHandle;
			this.linkListener = listener;
		}
	}
}
