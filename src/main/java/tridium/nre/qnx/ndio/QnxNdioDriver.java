/*
 * Binds the NDIO driver interface to native code: doLoad runs the native initialize, and every
 * read, write and status method passes its slot, input, type and value arguments straight to a
 * native implementation.
 */
package tridium.nre.qnx.ndio;

import tridium.nre.drivers.NdioDriver;

public class QnxNdioDriver extends NdioDriver
{	
	public void doLoad() throws Exception
	{
		// initialize is the only call made at load, and no state is kept on the Java side.
		initialize();
	}

	protected native void initialize();
	
	protected native void shutdown();

	public native int readIoType(int slot);

	public native int readIoConfigState(int slot);

	public native int readUIType(int slot, int ui);

	public native void writeUIType(int slot, int ui, int type);

	public native int readValue(int slot, int ui, int type);

	public native void writeValue(int slot, int ui, int type, int value);

	public native long readUICount(int slot, int ui);

	public native boolean checkFirstRead(int slot);

	public native long checkFirstReadTimestamp(int slot);

	public native int getErrorFlags(int slot);

	public native int readConfigCode(int slot);

	public native void writeConfigCode(int slot, int configCode);

	public native boolean isProcessorOk(int slot);

	public native void keepAlive();
}
