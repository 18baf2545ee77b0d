/*
 * Exposes a DeviceNet driver whose open and 8-bit port read and write run in native code.
 */
package tridium.nre.vxworks.devicenet;

import tridium.nre.drivers.DeviceNetDriver;

public class VxWorksDeviceNetDriver extends DeviceNetDriver
{
    public native void open();

    public native void omronDRT1_OD08write(byte portData);
    public native byte omronDRT1_ID08read();
}
