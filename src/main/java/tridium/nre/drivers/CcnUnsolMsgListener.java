package tridium.nre.drivers;

public interface CcnUnsolMsgListener
{
  /**
   * CcnDriver calls this for each unsolicited message while the listener is registered.
   */
  public void unsolicitedMessageReceived(CcnUnsolicitedMsg msg);
}
