/*
 * Forwards OPC DA server driver calls to native methods through a second instance of this class.
 * init() reads the "driver.opcDAServer" platform property, creates that class reflectively, loads
 * the NiagaraOPCDAServerWrapper library and runs LocalInit() on the new instance. Every do* method
 * and stop() then call through the instance held in driver, so init() has to run first.
 * doMakeConnection() stores its handle in serverInstance, while the other do* methods take the
 * handle as a parameter instead of reading that field.
 */
package tridium.nre.win32.opcDAServer;

import tridium.nre.Nre;
import tridium.nre.drivers.OpcDAServer;
import tridium.nre.drivers.OpcDAServerDriver;

/**
 * Bridges the OPC DA server driver calls to the native wrapper library.
 *
 */
public class Java2NativeOPCDAServer extends OpcDAServerDriver implements OpcDAServer
{
    // //////////////////////////////////////////////////////////////////////////
    // Fields
    // //////////////////////////////////////////////////////////////////////////

    public Java2NativeOPCDAServer driver = null;

    // -- pointer to communications
    public int serverInstance = 0;

    // -- serverInstance = 0 is invalid, can use zero to signify closed port
    public int i = 0;

    // //////////////////////////////////////////////////////////////////////////
    // Construction
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Public zero arg constructor.
     *
     */
    public Java2NativeOPCDAServer()
    {
    }

    // //////////////////////////////////////////////////////////////////////////
    // Native Methods
    // //////////////////////////////////////////////////////////////////////////

    public native int LocalInit();

    public native void LocalCleanup();

    // --
    // Native methods
    // --
    public native int makeConnection();

    /**
     * Each native method that takes serverInstance expects a handle from makeConnection(); the
     * Java wrappers below pass it through unchanged.
     */
    public native void cleanDebugFile(int serverInstance);

    public native void saveServerConfig(int serverInstance, String name, String in, String out);

    public native void savePingRate(int serverInstance, int pingRate);

    public native void modifyTagName(int serverInstance, long in0, long in1, String out0);

    public native void removeTag(int serverInstance, long in0, long in1);

    public native int saveItemValue(int serverInstance, String data);

    public native String getItemValues(int serverInstance);

    // //////////////////////////////////////////////////////////////////////////
    // Connection
    // //////////////////////////////////////////////////////////////////////////

    protected void doLoad() throws Exception
    {
    }

    /**
     * Instantiates the configured driver class, loads the native library
     * and initializes it.
     *
     */
    public int init()
    {
        System.out.println("Java2NativeOPCDAServer.java doInit()");

        final String driverClass = Nre.platform().getDriverProperty("driver.opcDAServer");
        try
        {
            // The cast needs the configured class to be this class or a subclass; a failed lookup,
            // instantiation or cast is only printed, and driver keeps its previous value.
            driver = (Java2NativeOPCDAServer)Class.forName(driverClass).newInstance();
        }
        catch (final Exception e)
        {
            System.out.println("Jave2NativeOPCDAServer.doInit() caught exception: " + e);
        }

        // The library is loaded before the first native call, LocalInit(), because a native method
        // called before its library is loaded throws UnsatisfiedLinkError.
        System.loadLibrary("NiagaraOPCDAServerWrapper");

        return driver.LocalInit();
    }

    public boolean start()
    {
        return true;
    }

    public void stop()
    {
        // stop() only releases native state through doCleanup(); start() does nothing and reports
        // success.
        doCleanup();
    }

    public void doCleanup()
    {
        driver.LocalCleanup();
    }

    public int doMakeConnection(final int pingRate)
    {
        // The handle is also kept in the serverInstance field, replacing any earlier one on each
        // call.
        serverInstance = driver.makeConnection();
        System.out.println("Java2NativeOPCDAServer.doMakeConnection, serverInstance=" + serverInstance);

        // Only a positive handle counts as a connection, so for zero or negative results no ping
        // rate is sent, though the value is still returned. Example: makeConnection() returning 3
        // leads to savePingRate(3, pingRate) and a return of 3.
        if (serverInstance > 0)
            driver.savePingRate(serverInstance, pingRate);

        return serverInstance;
    }

    public void doCleanDebugFile(final int serverInstance)
    {
        System.out.println("Java2NativeOPCDAServer.doCleanDebugFile, serverInstance=" + serverInstance);
        // Uses the handle argument, which shadows the field of the same name.
        driver.cleanDebugFile(serverInstance);
    }

    public void doSaveServerConfig(final int serverInstance, final String name, final String in, final String out)
    {
        driver.saveServerConfig(serverInstance, name, in, out);
    }

    public void doSavePingRate(final int serverInstance, final int pingRate)
    {
        driver.savePingRate(serverInstance, pingRate);
    }

    public void doModifyTagName(final int serverInstance, final long in0, final long in1, final String out0)
    {
        driver.modifyTagName(serverInstance, in0, in1, out0);
    }

    public void doRemoveTag(final int serverInstance, final long in0, final long in1)
    {
        driver.removeTag(serverInstance, in0, in1);
    }

    public int doSaveItemValue(final int serverInstance, final String data)
    {
        return driver.saveItemValue(serverInstance, data);
    }

    public String doGetItemValues(final int serverInstance)
    {
        return driver.getItemValues(serverInstance);
    }
}
