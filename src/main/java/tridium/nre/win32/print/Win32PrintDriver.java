/*
 * Declares a print driver whose every method except doLoad is native, implemented by the library
 * that doLoad loads, so doLoad has to run before any of the other methods are called.
 */
package tridium.nre.win32.print;

import tridium.nre.drivers.PrintDriver;

/*
**  Class Win32PrintDriver
**
**
*/
public class Win32PrintDriver extends PrintDriver
{                                                      
public void doLoad() 
{
    // Native methods declared below can only bind after this library is loaded; calling one
    // earlier throws UnsatisfiedLinkError.
    loadLibrary("lineprt");
}


public native boolean print(
    String printerName, 
    String fileName);
    

public native boolean isReady(String printerName);


public native boolean waitForReady(
    String printerName, 
    int numTries);
    
public native void cancelWait(String printerName);


public native boolean isInError(String printerName);


public native String[] getPrinterList();


public native String[] getSharedPrinters();


public native boolean addConnection(String printer);


public native boolean deleteConnection(String printer);


public native boolean printRemote(
    String printerName, 
    String text);

}
