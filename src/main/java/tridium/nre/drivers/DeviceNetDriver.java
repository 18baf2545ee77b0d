/*
 * Registers under the name devicenet and calls open when loaded; open and the write method do
 * nothing, and the read always returns 0xAA.
 */
package tridium.nre.drivers;

import tridium.nre.Driver;

public class DeviceNetDriver extends Driver
{
	protected void doLoad() throws Exception {
		open();
	}

	public void open() { }
	public void omronDRT1_OD08write( byte val ) {}
	public byte omronDRT1_ID08read() { return (byte)0xAA; }

	/**
	 * Constructor
	 */
	public DeviceNetDriver()
	{
		super("devicenet");
	}

}
