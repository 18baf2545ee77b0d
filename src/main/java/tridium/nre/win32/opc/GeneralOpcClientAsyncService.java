/*
 * Exposes the OPC container that an asynchronous client service works against.
 */
package tridium.nre.win32.opc;

public interface GeneralOpcClientAsyncService
{
  public GeneralOpcContainer getServer();
}
