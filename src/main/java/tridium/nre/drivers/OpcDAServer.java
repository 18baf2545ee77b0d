/*
 * Defines an OPC DA server service with init, start, stop and doCleanup. Every other method takes
 * an int num as its first argument, alongside connection, tag or item values.
 */
package tridium.nre.drivers;

public interface OpcDAServer
{
   public int init();
   public boolean start();
   public void stop();
   public void doCleanup();

   public int doMakeConnection(int num);
   public void doCleanDebugFile(int num);
   public void doSaveServerConfig(int num, String host, String progId, String val);
   public void doSavePingRate(int num, int val);
   public void doModifyTagName(int num, long val0, long val1, String val);
   public void doRemoveTag(int num, long val0, long val1);
   public int doSaveItemValue(int num, String val0);
   public String doGetItemValues(int num);
}
