package tridium.nre.win32.opc;

public interface GeneralOpcContainer
{
  public GeneralOpcContainer[] getOpcGroups();
  public void doShutdownCleanup();
  public String getServerName();
  public long getClientHandle();

  public boolean updateOpcItemOutputValue(long serverHandle, String itemId, String value, long simulationModeStartTime);

  public String getGroupName();

  public void asyncCallbackDeleted();
}
