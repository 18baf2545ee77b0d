/*
 * Bridges the CCN driver API to native calls on QNX. Loading the class spawns the CCN daemon
 * unless its device node already exists. openDriverComm must succeed first: it sets commOpened and
 * starts a receiver thread that polls native code for unsolicited messages and passes each one to
 * unsolicitedMessageReceived, while the table, variable, object, byte-array and close calls check
 * commOpened and throw otherwise. closeDriver closes natively and sets timeToDie so the receiver
 * loop ends; the debug and extended-parameter calls go straight to native code without the open
 * check.
 */
package tridium.nre.qnx.ccn;

import java.io.File;
import java.io.IOException;

import tridium.nre.drivers.CcnCommProps;
import tridium.nre.drivers.CcnDriver;
import tridium.nre.drivers.CcnObjectDef;
import tridium.nre.drivers.CcnResponseBuffer;
import tridium.nre.drivers.CcnTableDef;
import tridium.nre.drivers.CcnUnsolicitedMsg;
import tridium.nre.drivers.CcnVariableDef;

/**
 *  QnxCcnDriver is a subclass of CcnDriver which contains interfaces
 *  to native methods for the QNX platform runtime.
 */
public class QnxCcnDriver extends CcnDriver
{
 // start the CCN daemon unless its device already exists
 static
 {
    final String cmd = "/proc/boot/ccnd -i 1";
    File ccn = new File("/dev/ccn1");
    // The existence of /dev/ccn1 is the only test; when it exists nothing is spawned.
    if (ccn.exists())
    {
     System.out.println("CCN daemon already running, not starting");
    }
    else
    {
     try
     {
      // The returned Process is discarded, so only a failure to launch is reported, not anything
      // the daemon does afterwards.
      Runtime.getRuntime().exec(cmd);
     }
     catch (IOException e)
     {
      System.err.println("Could not spawn the CCN daemon, CCN driver unavailable! ("+e+")");
     }
    }
 }

 /**
  * Set only when the native open returns 0 and cleared by closeDriver; every request method and
  * closeDriver test it before calling native code.
  */
 private boolean commOpened;
 private Thread rcvThread;
 private CcnUnsolictedRcvDriver rcvDrvr;
 /**
  * Volatile because closeDriver writes it on a caller's thread while the receiver thread reads it
  * in its loop.
  */
 private volatile boolean timeToDie;

 public QnxCcnDriver()
 {
  commOpened = false;
  timeToDie = false;
 }



 // native method declarations

 private final synchronized native int openDriverCommJNI(CcnCommProps commProps);
 private final synchronized native CcnResponseBuffer changeTableNameJNI(CcnTableDef tblDef);
 private final synchronized native CcnResponseBuffer readTableJNI(CcnTableDef tblDef);
 private final synchronized native CcnResponseBuffer writeTableJNI(CcnTableDef tblDef, byte[] tblBuf);
 private final synchronized native CcnResponseBuffer readVariableJNI(CcnVariableDef varDef);
 private final synchronized native CcnResponseBuffer writeVariableJNI(CcnVariableDef varDef, int floatBits);
 private final synchronized native CcnResponseBuffer autoVariableJNI(CcnVariableDef varDef);
 private final synchronized native CcnResponseBuffer readObjectDataJNI(CcnObjectDef objDef);
 private final synchronized native CcnResponseBuffer sendByteArrayJNI(byte []buffer);
 private final synchronized native void setLowLevelDebugJNI(boolean debugOn, int maxBytes);
 /**
  * Not synchronized, unlike the request natives, so a call from the receiver thread does not hold
  * the driver's lock against those calls.
  */
 private final native CcnUnsolicitedMsg getNextUnsolicitedMessageJNI();
 private final synchronized native int changeExtendedParamsJNI(boolean chTimeouts, boolean forceWait, short waitTime, byte rxRetry, byte miss, int waitTnT);
 private final synchronized native void closeDriverJNI();


 // Method overrides

 public void openDriverComm(CcnCommProps cp)
 {
  // A return code of 0 means success; any other value is put into the exception text.
  int rc = openDriverCommJNI(cp);
  if (rc == 0)
  {
    commOpened=true;
    // Cleared before the new receiver starts, since an earlier closeDriver left it true and the
    // loop would end at once.
    timeToDie=false;
    rcvDrvr = new CcnUnsolictedRcvDriver();
    rcvThread = new Thread(rcvDrvr, "ccnUnRcv");
    rcvThread.start();
  }
  // Tested after the success branch, so a nonzero code throws unless an earlier open left
  // commOpened true.
  if (!commOpened)
  {
   throw new RuntimeException("Error opening " + new String(cp.getCommPortName()) + "; return code = " + rc);
  }
 }
 
 /**
  * Like the other request methods, refuses to reach native code until an open has succeeded.
  */
 public CcnResponseBuffer changeTableName(CcnTableDef tblDef)
 { 
  if (commOpened)
   return (changeTableNameJNI(tblDef));
  else
   throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
 }

 public CcnResponseBuffer readTable(CcnTableDef tblDef)
 {
  if (commOpened)
   return(readTableJNI(tblDef));
  else
   throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
 }

 public CcnResponseBuffer writeTable(CcnTableDef tblDef, byte[] tblBuf)
 {
  if (commOpened)
   return(writeTableJNI(tblDef, tblBuf));
  else
   throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
 }

 public CcnResponseBuffer readVariable(CcnVariableDef varDef)
 {
  if (commOpened)
   return(readVariableJNI(varDef));
  else
   throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
 }

 public CcnResponseBuffer writeVariable(CcnVariableDef varDef, float value)
 {
  if (commOpened)
  {
   // The float crosses to native code as its raw IEEE 754 bits; 1.0f, for example, is passed as
   // 0x3F800000.
   return(writeVariableJNI(varDef, Float.floatToIntBits(value)));
  }
  else
   throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
 }

 public CcnResponseBuffer autoVariable(CcnVariableDef varDef)
 {
  if (commOpened)
   return(autoVariableJNI(varDef));
  else
   throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
 }

 public void closeDriver()
 {
   // Closing a driver that is not open, including a second close, throws.
   if (commOpened)
   {
    closeDriverJNI();
    // Set after the native close; the receiver sees it when its pending native call returns and
    // leaves the loop.
    timeToDie=true;
    commOpened=false;
   }
   else
    throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
 }

 public CcnResponseBuffer readObjectData(CcnObjectDef objDef)
 {
  if (commOpened)
   return(readObjectDataJNI(objDef));
  else
   throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
 }

 public CcnResponseBuffer sendByteArray(byte[] buffer)
 {
  if (commOpened)
   return(sendByteArrayJNI(buffer));
  else
   throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
 }

 public void setLowLevelDebug(boolean debugOn, int maxBytes)
 {
  // Goes to native code whether or not the comm port is open.
  setLowLevelDebugJNI(debugOn,  maxBytes);
 }

 public int changeExtendedParams(boolean chTimeouts, boolean forceWait, short waitTime, byte rxRetry, byte miss, int waitTnT)
 {
  return(changeExtendedParamsJNI(chTimeouts, forceWait,waitTime, rxRetry, miss, waitTnT));
 }


 /**
  * Inner class so its loop can read the driver's timeToDie and call its native and callback
  * methods.
  */
 class CcnUnsolictedRcvDriver implements Runnable
 {

  // run method

  public void run()
  {
   CcnUnsolicitedMsg msg;

   // loop receiving unsolicited messages until the driver is closed

   while (timeToDie == false)
   {	
    msg = getNextUnsolicitedMessageJNI();
    // Checked again after the native call returns, so a message fetched while the driver was
    // closing is dropped instead of delivered.
    if (timeToDie == true) break;
    // A null result means nothing was received; the loop simply polls again.
    if (msg != null)
	 unsolicitedMessageReceived(msg);
   }
  }
 }
}
