/*
 * Windows dial-up driver whose connection work is done by native methods in the "dialup" library
 * loaded by doLoad. Connect, disconnect, status and address queries go straight to native code,
 * while the state, baud-rate and attempt-timestamp getters are not backed by native code here.
 */
package tridium.nre.win32.dialup;

import tridium.nre.DriverException;
import tridium.nre.drivers.DialUpDriver;

public class Win32DialUpDriver
    extends DialUpDriver
{  
  public void doLoad() { loadLibrary("dialup"); }
  public native boolean connect(String phNo, String user, String password);
  /**
   * Takes the same path as connect, with the same arguments and result.
   */
  public boolean directConnect(String phNo, String user, String password)
  { return connect(phNo, user, password); }
  /**
   * Always reports failure without attempting a connection.
   */
  public boolean ispConnect() { return false; }
  public native boolean isConnected();
  public native void disconnect();
  public native String getConnectedNumber();
  public native String getRemoteIpAddress();
  public native String getLocalIpAddress();
  /**
   * This getter and the next three always throw DriverException and never return a value.
   */
  public int getCurrentState() { throw new DriverException("Not supported by Windows driver.", "Win32DialUpDriver"); }
  public int getConnectedBaudRate() { throw new DriverException("Not supported by Windows driver.", "Win32DialUpDriver"); }
  public long getLastConnectionAttempt() { throw new DriverException("Not supported by Windows driver.", "Win32DialUpDriver"); }
  public long getLastSuccessfulConnection() { throw new DriverException("Not supported by Windows driver.", "Win32DialUpDriver"); }
  
  public native int getLastError();
  
  /**
   * Test to see if a number is the one you are connected to.
   */
  public native boolean isConnectedNumber(String number);

  public native void setDebug(boolean value);
    
}
