/*
 * Declares every dial-up operation as a native method, so connecting, state and timing queries and
 * error reporting all run outside Java, and each result comes straight from native code.
 */
package tridium.nre.vxworks.dialup;

import tridium.nre.drivers.DialUpDriver;

public class VxWorksDialUpDriver extends DialUpDriver
{
   /**
    * The baud rate is passed in as a String here, while getConnectedBaudRate reports it as an int.
    */
   public native boolean connect(String username, String password, String baudRate);
   public native boolean directConnect(String username, String password, String baudRate);
   public native boolean ispConnect();
   public native boolean isConnected();
   public native boolean isConnectedNumber(String number);
   public native void disconnect();
   public native String getConnectedNumber();
   public native String getRemoteIpAddress();
   public native String getLocalIpAddress();
   public native int getCurrentState();
   public native int getConnectedBaudRate();
   public native long getLastConnectionAttempt();
   public native long getLastSuccessfulConnection();
   public native int getLastError();
   public native void setDebug(boolean on);
}
