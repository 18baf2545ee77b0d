/*
 * An abstract printer driver. Each final method that takes no printer name forwards to its
 * abstract form with a null printer name, so a subclass implements only the named forms and
 * decides what null selects. Listing printers, adding and deleting connections by name, and
 * printing a file to a named printer are also left to subclasses.
 */
package tridium.nre.drivers;

import tridium.nre.Driver;

public abstract class PrintDriver 
	extends Driver
{
	
	public final boolean print(String text)
	{
		
		return print(null, text);
	
	}

	public abstract boolean print(String printerName, String text);

	public final boolean isReady()
	{
		return isReady(null);
	}

	public abstract boolean isReady(String printerName);

	public final boolean waitForReady(int timeout)
	{
		return waitForReady(null, timeout);
	}

	public abstract boolean waitForReady(String printerName, int timeout);

	public final void cancelWait()
	{
		cancelWait(null);
	}
	
	public abstract void cancelWait(String printerName);

	public final boolean isInError()
	{
		return isInError(null);
	}
	
	public abstract boolean isInError(String printerName);

	public abstract String[] getPrinterList();

	public abstract String[] getSharedPrinters();
	
	public abstract boolean addConnection ( String name );
	
	public abstract boolean deleteConnection ( String name );
	
	public abstract boolean printRemote ( String printerName, String fileName );	
	
	public PrintDriver()
	{
		super("lineprt");		
	}			                      
}
