/*
 * Abstract driver registered as eibSerial. open takes a password and returns an int socket that
 * close, read and write all take. The read and write methods are native, so their bodies live in a
 * native library, not in Java.
 */
package tridium.nre.drivers;

import tridium.nre.Driver;

public abstract class EibSerialDriver extends Driver
{
  //////////////////////////////////////////////////////////////////
  // Abstract Driver
  //////////////////////////////////////////////////////////////////

  public abstract int open( String password );
  public abstract void close( int socket );
  
  public native int    read(int socket, byte[] data, int maxLength) throws Exception;
  public native void   write(int socket, byte[] data, int length) throws Exception;
  
  //////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public EibSerialDriver()
  {
    super("eibSerial");
  }
}
