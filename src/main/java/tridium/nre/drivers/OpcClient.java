/*
 * Defines the calls an OPC client offers: setup through init and start, server discovery,
 * connecting, browsing, group and item management, synchronous and asynchronous reads and writes,
 * and property lookup. connectServer returns a long server handle, and most later calls take that
 * handle as a long argument. Groups are named by strings, and items are passed as strings or as
 * arrays of long handles.
 */
package tridium.nre.drivers;

import tridium.nre.win32.opc.GeneralOpcClientAsyncService;

/*
 * OpcClient.java
 *
 */

public interface OpcClient
{
   public int init();
   public boolean start();
   public void stop(long serverHandle);

   public void doCleanup(long serverHandle);

   /**
    * Returns the servers on the given host as one String, not an array.
    */
   public String getServerList(String host);

   /**
    * The second overload also names a progID to choose a server on the host; both take the async
    * service object.
    */
   public long connectServer(String host, GeneralOpcClientAsyncService gopcas);
   public long connectServer(String host, String progID, GeneralOpcClientAsyncService gopcas);

   public String[] getRootGroups(long serverHandle);
   public String[] getRootItems(long serverHandle);
   public String[] getGroupItems(String itemID, boolean b, long serverHandle, String emptyVar);
   public String[] getGroups(String itemID, boolean b, long serverHandle, String emptyVar);

   public long setGroupActiveState(String grpName, int cycle, long serverHandle);
   /**
    * Item handles come in a long array together with an int count, and results come back as a long
    * array.
    */
   public long[] setItemActiveState(String emptyVar, long[] is, int count, long serverHandle);

   public String browseBranch(String branch, boolean b, long serverHandle, String emptyVar);

   public long[] addGroup(String grpName, boolean active, long UpdateRate, long timeBias, long Deadband, long LocaleID, long hnd, long handle);

   public long[] AsyncGroup(String grpName, int cycle, long handle);
   public long[] UnadvisedAsyncGroup(String emptyStr, long adviseType, long dataCache, int asyncAdvise, long handle);
   public long ServerShutdownReq(long handle);
   public long[] addOpcClientItems(String grpName, String items, boolean ociArgs, long[] iList, int clientHandles, long handle);
   public long changeItemClientHandle(String grpName, long itemList, long clientHandle, long serverHandle);

   /**
    * Takes the item names as a single String plus a long array, and returns the values as one
    * String.
    */
   public String syncReadItems(String grpName, String items, long[] vqt, long handle);
   public long[] SyncWriteItems(String grpName, long[] handles, int[] varList, String[] qual, long handle);
   /**
    * Writes take parallel arrays of item handles, int values and quality strings plus a long
    * count.
    */
   public long[]  AsyncWriteItems(String grpName, int varList, long handle, long[] handles, int[] varList0, String[] qual, long count);
   
   public long deleteOpcClientItem(String emptyStr, int grpHandle, long itemHandle, long handle);

   public String getServerStatus(long l);

   public long removeGroups(int isDefault, long[] removeList, int handle, long handle0);

   /**
    * Checks a date-time string and reports the result as a boolean.
    */
   public boolean validDateTime(String szDateTime);

   public long[] changeGroupUpdateRate(String grpName, long timeBias, long loc);

   public long changeGroupDeadBand(String grpName, float Deadband, long handle);
      
   public String getServerInterface(long handle);

   public String[] queryItemProperties(String emptyStr, long loc);

   public String[] getItemProperties(String item, int size, long[] propIdList, long handle);
   public String[] lookupPropertyIDs(String item, int size, long[] sb, long handle);
   
   public String getServerDelimiter(long handle);
   
}
