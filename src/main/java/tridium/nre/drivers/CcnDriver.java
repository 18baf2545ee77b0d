/*
 * Abstract CCN driver that passes "ccn" to the Driver constructor. Subclasses open the port from
 * CcnCommProps, and each table, variable, object and raw byte request answers with a
 * CcnResponseBuffer. Unsolicited messages arrive at unsolicitedMessageReceived, which hands them
 * to at most one registered listener.
 */
package tridium.nre.drivers;

import tridium.nre.Driver;

/**
 * All ccn operations should go through this call.
 */
public abstract class CcnDriver extends Driver
{
  public abstract void openDriverComm(CcnCommProps cProps);

  public abstract CcnResponseBuffer changeTableName(CcnTableDef tDef);
  public abstract CcnResponseBuffer readTable(CcnTableDef tDef);
  public abstract CcnResponseBuffer writeTable(CcnTableDef tDef, byte[] data);

  public abstract CcnResponseBuffer readVariable(CcnVariableDef vDef);
  public abstract CcnResponseBuffer writeVariable(CcnVariableDef vDef, float value);
  public abstract CcnResponseBuffer autoVariable(CcnVariableDef vDef);

  public abstract CcnResponseBuffer readObjectData(CcnObjectDef oDef);
  public abstract CcnResponseBuffer sendByteArray(byte[] data);


  public abstract int changeExtendedParams(boolean ack, boolean bcastack, short
                                            responseTimeout, byte receiveAddr, byte
                                            receiveBus, int heartBeatRate);

  public abstract void setLowLevelDebug(boolean isKit, int dataLogMode);
  public abstract void closeDriver();

  public void registerUnsolMsgListener(CcnUnsolMsgListener listener)
  {
    // Only one listener is kept; registering again replaces it, and passing null removes it.
    this.l = listener;
  }

  public void unsolicitedMessageReceived(CcnUnsolicitedMsg msg)
  {
    // With no listener registered, the message is dropped.
    if (l != null) l.unsolicitedMessageReceived(msg);
  }

  protected CcnUnsolMsgListener l = null;

  public CcnDriver()
  {
    super("ccn");
  }
}
