/*
 * Wraps a native CCN communication driver: openDriverComm opens the port through native code and,
 * on return code 0, starts a "ccnUnRcv" thread that pulls unsolicited messages. Most public
 * operations check commOpened, throw when the port is not open, and otherwise delegate to a
 * matching native method; the synchronized natives serialize on the driver instance. closeDriver
 * closes natively and sets timeToDie so the receive loop exits.
 */
package tridium.nre.vxworks.ccn;

import tridium.nre.drivers.CcnCommProps;
import tridium.nre.drivers.CcnDriver;
import tridium.nre.drivers.CcnObjectDef;
import tridium.nre.drivers.CcnResponseBuffer;
import tridium.nre.drivers.CcnTableDef;
import tridium.nre.drivers.CcnUnsolicitedMsg;
import tridium.nre.drivers.CcnVariableDef;

public class VxWorksCcnDriver
  extends CcnDriver
{
  public void openDriverComm(CcnCommProps cp)
  {
    int rc;

    rc = openDriverCommJNI(cp);

    // Only return code 0 marks the port open and starts a fresh receive thread; timeToDie is reset
    // so a driver closed earlier can be opened again.
    if (rc == 0)
    {
      commOpened = true;
      timeToDie = false;

      rcvDrvr = new CcnUnsolictedRcvDriver();

      rcvThread = new Thread(rcvDrvr, "ccnUnRcv");

      rcvThread.start();
    }

    // The test is on commOpened, not rc, so a nonzero rc throws only when the port was not already
    // open from an earlier call; the message carries the port name and rc.
    if (!commOpened)
    {
      throw new RuntimeException("Error opening " + new String(cp.getCommPortName()) + "; return code = " + rc);
    }
  }

  public CcnResponseBuffer changeTableName(CcnTableDef ptd)
  {
    if (commOpened)
    {
      return changeTableNameJNI(ptd);
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  public CcnResponseBuffer readTable(CcnTableDef ptd)
  {
    if (commOpened)
    {
      return readTableJNI(ptd);
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  public CcnResponseBuffer writeTable(CcnTableDef ptd, byte[ ] data)
  {
    if (commOpened)
    {
      return writeTableJNI(ptd, data);
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  public CcnResponseBuffer readVariable(CcnVariableDef vd)
  {
    if (commOpened)
    {
      return readVariableJNI(vd);
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  public CcnResponseBuffer writeVariable(CcnVariableDef vd, float v)
  {
    if (commOpened)
    {
      // The float goes to native code as its raw IEEE 754 bits; for example 1.0f becomes
      // 0x3F800000.
      return writeVariableJNI(vd, Float.floatToIntBits(v));
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  public CcnResponseBuffer autoVariable(CcnVariableDef vd)
  {
    if (commOpened)
    {
      return autoVariableJNI(vd);
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  public void closeDriver()
  {
    if (commOpened)
    {
      // The native close runs before timeToDie is set, and the flag is volatile so the receive
      // thread sees it once its current native call returns.
      closeDriverJNI();
      timeToDie = true;
      commOpened = false;
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  public CcnResponseBuffer readObjectData(CcnObjectDef od)
  {
    if (commOpened)
    {
      return readObjectDataJNI(od);
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  public CcnResponseBuffer sendByteArray(byte[ ] data)
  {
    if (commOpened)
    {
      return sendByteArrayJNI(data);
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  /**
   * Unlike the operations above, this and changeExtendedParams do not check commOpened.
   */
  public void setLowLevelDebug(boolean debugOn, int maxBytes)
  {
    setLowLevelDebugJNI(debugOn, maxBytes);
  }

  public int changeExtendedParams(boolean ack, boolean bcastack, short responseTimeout, byte receiveAddr, byte receiveBus, int heartBeatRate)
  {
    return changeExtendedParamsJNI(ack, bcastack, responseTimeout, receiveAddr, receiveBus, heartBeatRate);
  }

  private synchronized native int openDriverCommJNI(CcnCommProps cp);

  private synchronized native CcnResponseBuffer changeTableNameJNI(CcnTableDef ptd);

  private synchronized native CcnResponseBuffer readTableJNI(CcnTableDef ptd);

  private synchronized native CcnResponseBuffer writeTableJNI(CcnTableDef ptd, byte[ ] data);

  private synchronized native CcnResponseBuffer readVariableJNI(CcnVariableDef vd);

  private synchronized native CcnResponseBuffer writeVariableJNI(CcnVariableDef vd, int v);

  private synchronized native CcnResponseBuffer autoVariableJNI(CcnVariableDef vd);

  private synchronized native CcnResponseBuffer readObjectDataJNI(CcnObjectDef od);

  private synchronized native CcnResponseBuffer sendByteArrayJNI(byte[ ] data);

  private synchronized native void setLowLevelDebugJNI(boolean debugOn, int maxBytes);

  private synchronized native int changeExtendedParamsJNI(boolean ack, boolean bcastack, short responseTimeout, byte receiveAddr, byte receiveBus, int heartBeatRate);

  /**
   * Not synchronized, so the receive thread can stay in this call without holding the driver lock
   * the other natives need.
   */
  private native CcnUnsolicitedMsg getNextUnsolicitedMessageJNI();

  private synchronized native void closeDriverJNI();

  /**
   * Set only by a successful openDriverComm and cleared by closeDriver; it gates the public
   * operations.
   */
  private boolean commOpened = false;

  /**
   * Loops until timeToDie is set, passing each non-null message to unsolicitedMessageReceived.
   */
  class CcnUnsolictedRcvDriver
    implements Runnable
  {
    public void run()
    {
      while (!timeToDie)
      {
        CcnUnsolicitedMsg m = getNextUnsolicitedMessageJNI();

        // A message returned after closeDriver set the flag is dropped rather than delivered.
        if (timeToDie) // check again
        {
          break;
        }

        if (m != null)
        {
          unsolicitedMessageReceived(m);
        }
      }
    }
  }

  private Thread rcvThread;
  private CcnUnsolictedRcvDriver rcvDrvr;
  private volatile boolean timeToDie = false;

}
