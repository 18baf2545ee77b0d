/*
 * Exposes module-addressed I/O as native methods: point values, UI types and counts, configuration
 * codes, and status and error flags. Loading does no work on the Java side.
 */
package tridium.nre.vxworks.ndio;

import tridium.nre.drivers.NdioDriver;

public class VxWorksNdioDriver extends NdioDriver
{
    public VxWorksNdioDriver() {}

    public void doLoad() throws Exception
    {
    }
    
    public native int readIoType(int module);
    public native int readIoConfigState(int module);
    public native int readUIType(int module, int ui);
    public native void writeUIType(int module, int ui, int uiType);
    public native int readValue(int module, int point, int type);
    public native void writeValue(int module, int point, int ditype, int value);
    public native long readUICount(int module, int ui);
    public native boolean checkFirstRead(int module);
    public native long checkFirstReadTimestamp(int module);
    public native int getErrorFlags(int module);
    public native int readConfigCode(int module);
    public native void writeConfigCode(int module, int configCode);
    public native boolean isProcessorOk(int module);

    /**
     * keepAlive, initialize and shutdown take no module argument, unlike the per-module calls
     * above.
     */
    public native void keepAlive();
    
    protected native void initialize();
    protected native void shutdown();    
}
