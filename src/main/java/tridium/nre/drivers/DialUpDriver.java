/*
 * Abstract driver registered as dialup that declares connection control, connection status, IP
 * address queries and attempt and error reporting for a subclass to implement. setDebug does
 * nothing unless a subclass overrides it.
 */
package tridium.nre.drivers;

import tridium.nre.Driver;

public abstract class DialUpDriver extends Driver
{

    public abstract boolean connect( String phoneno, String login, String password );
    public abstract boolean ispConnect();
    public abstract boolean isConnected();
    public abstract void disconnect();
    public abstract String getConnectedNumber();
    public abstract boolean isConnectedNumber( String phoneNo );

    public abstract String getRemoteIpAddress();
    public abstract String getLocalIpAddress();

    public abstract int getCurrentState();
    public abstract int getConnectedBaudRate();
    public abstract long getLastConnectionAttempt();
    public abstract long getLastSuccessfulConnection();
    public abstract int getLastError();

    public void setDebug( boolean on ) { }

    /**
     * Constructor.
     */
    public DialUpDriver()
    {
        super("dialup");
    }
}
