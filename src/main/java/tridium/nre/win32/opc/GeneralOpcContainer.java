/*
 * OPC server or group container: names, client handle, child groups, item output updates by server
 * handle, and shutdown or callback-deletion notifications.
 */
package tridium.nre.win32.opc;

public interface GeneralOpcContainer
{
  public GeneralOpcContainer[] getOpcGroups();
  public void doShutdownCleanup();
  public String getServerName();
  public long getClientHandle();

  public boolean updateOpcItemOutputValue(long serverHandle, String timestamp, String value, long quality);

  public String getGroupName();

  public void asyncCallbackDeleted();
}
