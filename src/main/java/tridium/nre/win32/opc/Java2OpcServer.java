/*
 * Bridges Java callers to a native OPC client library that is loaded when the class initializes.
 * Typical methods reject a zero server address, forward to a synchronized native wrapper, and turn
 * its reply into Java values. Native text replies are comma-separated: a leading '0' is treated as
 * success, and on failure the text before the first comma becomes the message in a two-element
 * array headed "error". Connected servers are kept in two parallel static ten-slot tables holding
 * native addresses and async services, packed from slot 0. The async callbacks find their server
 * in these tables by the cookie, and their group through that server's async service.
 */
package tridium.nre.win32.opc;

import tridium.nre.drivers.OpcClient;
import tridium.nre.drivers.OpcDriver;

public class Java2OpcServer extends OpcDriver implements OpcClient
{
  /**
   * Runs at class initialization, so the native library is bound before any native wrapper can be
   * called. The field initializers at the end of the class run after this block, in textual order,
   * and set the same starting values again.
   */
  static 
  { 
    System.loadLibrary("OPCClientAPI_DLL"); 
    driver = null;
    serverAddr = new long[]{0,0,0,0,0,0,0,0,0,0};
    asyncService = new GeneralOpcClientAsyncService[10];
    serverCount = 0;
  }
  
  protected void doLoad() throws Exception
  {
  }
  


  /**
   * Forwards to doInit, so a native init happens on every call.
   */
  public int init()
  {
    return doInit();
  }
  
  /**
   * The first instance to get here becomes the shared driver, and later instances route their
   * native calls through it. Locking on the Class object makes that choice once even when several
   * threads initialize at the same time. The native init result is narrowed from long to int.
   */
  public int doInit()
  {
    synchronized(getClass())
    {
    	if (driver == null)
    		driver = this;
    }
    
    return ((int)(driver.LocalInitWrapper()));
  }
  
  /**
   * Reports success without doing anything; connections are made by connectServer.
   */
  public boolean start()
  {
    return true;
  }
  
  /**
   * Shuts down one connection by releasing its table slot and its native server.
   */
  public void stop(long serverAddr)
  {
    doCleanup(serverAddr);
  }
  
  /**
   * The parameter hides the static table, so the table is reached as this.serverAddr. serverCount
   * is decremented even when no slot matches.
   */
  public void doCleanup(long serverAddr)
  {
    serverCount--;
    
    int k = 0;
    
    do
    {
      // When a match is found, later non-zero entries move down one slot together with their async
      // services, so the tables stay packed. Example: addresses {A,B,C,0,...}, removing A, gives
      // {B,C,0,0,...}. Slot 9 has no successor, which is why the shift stops at k = 9.
      if (this.serverAddr[k] == serverAddr)
      {
        if (k < 9)
        {
          while ((k<9) && (this.serverAddr[k+1] != 0))
          {
            this.serverAddr[k] = this.serverAddr[k+1];
            asyncService[k] = asyncService[k+1];
            k++;
          }
        }
        
        this.serverAddr[k] = 0;
        asyncService[k] = null;
        
        // Only the native cleanup depends on this test; the return below runs whenever a slot
        // matched.
        if (serverAddr > 0)
            
          driver.LocalCleanupWrapper(serverAddr);
          
          return;
      }
    
    }while((++k)<=9);
  }

  
  /**
   * Makes sure the native side and the shared driver are initialized before listing servers on the
   * host.
   */
  public String getServerList(String hostName)
  {
    doInit();
    return getServerListWrapper(hostName);
  }
   
  /**
   * Synchronized on this instance, which serializes connects made through the same object.
   */
  public synchronized long connectServer(String serverName, GeneralOpcClientAsyncService asyncService)
  {
    String result;
    long tempAddr;
 
    // The server name is trimmed before it goes to the native side.
    result = driver.CreateLocalOPCServerWrapper(serverName.trim());
    
    // The address is the decimal text after the first comma, for example a reply "X,1234" gives
    // 1234. With no comma, indexOf gives -1 and the whole reply is parsed. Non-numeric text throws
    // NumberFormatException.
    tempAddr = Long.parseLong(result.substring(result.indexOf(',') + 1), 10);
    
    // A positive address is stored in the first free slot together with its async service, which
    // is what later lets covCallback match callbacks to this server.
    if (tempAddr > 0)
    {
      int i=0;
    
      do
      {
        if (serverAddr[i] == 0)
        {
          serverAddr[i] = tempAddr;
          Java2OpcServer.asyncService[i] = asyncService;
          return tempAddr;
        }
      }while((++i)<=9);
      // All ten slots are taken, so the new native server is released again and 0 is returned.
      driver.LocalCleanupWrapper(tempAddr);
      return 0;
    }
    else 
    {
      // A non-positive address means the connect failed; the raw reply is printed and the address
      // is returned unchanged.
      System.out.println("\n"+result+"\n");
      return(tempAddr);
    }
  }
  
    
  /**
   * Same slot handling as the local connect above, but the native side creates the server on the
   * named host. Both names are trimmed.
   */
  public synchronized long connectServer(String serverName, 
                                         String hostName, 
                                         GeneralOpcClientAsyncService asyncService)
  {
    String result;
    long tempAddr;
    int i;

    result = driver.CreateRemoteOPCServerWrapper(serverName.trim(),
                                                 hostName.trim());

    tempAddr = Long.parseLong(result.substring(result.indexOf(',') + 1),
                               10);

    if (tempAddr > 0)
    {
      i = 0;
      
      do
      {
        if (serverAddr[i] == 0)
        {
          serverAddr[i] = tempAddr;
          Java2OpcServer.asyncService[i] = asyncService;
          return tempAddr;
        }
      }while((++i)<=9);
      driver.LocalCleanupWrapper(tempAddr);
      return 0;
    }
    else 
    {
      System.out.println("\n"+result+"\n"); 
      return(tempAddr);
    }
  }
  
  /**
   * Reads the same browse reply as getRootItems but parses it as groups. The error branch relies
   * on the reply containing a comma, and charAt(0) needs a non-empty reply.
   */
  public String[] getRootGroups(long serverAddr)
  {
    String[] result = new String[2];
    String groups;
    
    result[0] = "error";
    
    
    if (serverAddr == 0)
    {
      result[1] = "OPC Server Address =0";
      return(result);
    }
    
    groups = driver.BrowseOPCItemsWrapper(serverAddr);
         
    // The first two characters, the status digit and its separator, are cut off before parsing.
    if (groups.charAt(0) == '0')
    {
      return(parseGroups(groups.substring(2)));
    }
    else
    {
      result[1] = groups.substring(0, groups.indexOf(','));
      return(result);
    }
  }
  
  /**
   * Same browse call as getRootGroups, with the reply parsed as items instead.
   */
  public String[] getRootItems(long serverAddr)
  {
    String[] result = new String[2];
    String items;
    
    result[0] = "error";
    
    if (serverAddr == 0)
    {
      result[1] = "OPC Server Address = 0";
      return(result);
    }
    
    items = driver.BrowseOPCItemsWrapper(serverAddr);
    
    if (items.charAt(0) == '0')
      return(parseItems(items.substring(2)));
    else
    {
      result[1] = items.substring(0, items.indexOf(','));
      return(result);
    }
  }
  
  /**
   * Browses the named branch with browseBranch and parses the reply as items. Failures come back
   * as {"error", message}, like the root browse methods.
   */
  public String[] getGroupItems(String branchName,
                                boolean isFlat,
                                long serverAddr,
                                String filter)
  {
    String[] result = new String[2];
    String items;
    
    result[0] = "error";
    
    if (serverAddr == 0)
    {
      result[1] = "OPC Server Address = 0";
      return(result);
    }
    
    items = browseBranch(branchName, isFlat, serverAddr, filter);
    
    if (items.charAt(0) == '0')
      return(parseItems(items.substring(2)));
    else
    {
      result[1] = items.substring(0, items.indexOf(','));
      return(result);
    }

  }
  
  /**
   * Same branch browse as getGroupItems, with the reply parsed as groups.
   */
  public String[] getGroups(String branchName,
                            boolean isFlat,
                            long serverAddr,
                            String filter)
  {
    String[] result = new String[2];
    String groups;
    
    result[0] = "error";
    
    if (serverAddr == 0)
    {
      result[1] = "OPC Server Address = 0";
      return(result);
    }
    
    groups = browseBranch(branchName, isFlat, serverAddr, filter);
    
    if (groups.charAt(0) == '0')
      return(parseGroups(groups.substring(2)));
    else
    {
      result[1] = groups.substring(0, groups.indexOf(','));
      return(result);
    }
  }
  
  /**
   * Returns the raw native reply without checking the address; the get methods above do that check
   * and the parsing.
   */
  public String browseBranch(String branchName, 
                             boolean isFlat, 
                             long serverAddr, 
                             String filter)
  {
    return(driver.BrowseOPCBranchesWrapper(branchName, isFlat, serverAddr, filter));
  }
  
  /**
   * Asks the native side which properties the item has, and parses the reply with parseProperties.
   */
  public String[] queryItemProperties(String itemID, long serverAddr)
  {
    String[] result = new String[2];
    String reply;
    
    result[0] = "error";
    
    if (serverAddr == 0)
    {
      result[1] = "OPC Server Address = 0";
      return(result);
    }
    
    reply = driver.queryPropertiesWrapper(itemID, serverAddr);
    
    if (reply.charAt(0) == '0')
      return(parseProperties(reply.substring(2)));
    else
    {
      result[1] = reply.substring(0, reply.indexOf(','));
      return(result);
    }
  }
  
  /**
   * Reads the values of count properties of one item, with the property ids passed in itemHandles.
   * The native method name is spelled as declared below.
   */
  public String[] getItemProperties(String itemID,
                                    int count,
                                    long itemHandles[],
                                    long serverAddr)
  {
    String[] result = new String[2];
    String reply;
    
    result[0] = "error";
    
    if (serverAddr == 0)
    {
      result[1] = "OPC Server Address = 0";
      return(result);
    }
    
    reply = driver.getItemPorpertiesWrapper(itemID,count,itemHandles,serverAddr);
    
    if (reply.charAt(0) == '0')
      return(parsePropertyValues(reply.substring(2)));
    else
    {
      result[1] = reply.substring(0, reply.indexOf(','));
      return(result);
    }
  }
  
  /**
   * Resolves count property ids of one item into item ids, parsed with parsePropertyItemIDs.
   */
  public String[] lookupPropertyIDs(String itemID,
                                    int count,
                                    long itemHandles[],
                                    long serverAddr)
  {
    String[] result = new String[2];
    String reply;
    
    result[0] = "error";
    
    if (serverAddr == 0)
    {
      result[1] = "OPC Server Address = 0";
      return(result);
    }
    
    reply = driver.lookupItemIDsWrapper(itemID,count,itemHandles,serverAddr);
    
    if (reply.charAt(0) == '0')
      return(parsePropertyItemIDs(reply.substring(2)));
    else
    {
      result[1] = reply.substring(0, reply.indexOf(','));
      return(result);
    }
  }
  
  /**
   * A zero address returns three -1 entries. Otherwise the native array is returned as is, so its
   * length depends on the native side.
   */
  public long[] addGroup(String groupName, 
                         boolean isActive, 
                         long updateRate,
                         long clientHandle,
                         long timeBias,
                         long deadband,
                         long RequestedLCID,
                         long serverAddr)
  {
    long[] result = new long[3];
    
    result[1] = -1;
    result[0] = -1;
    result[2] = -1;
        
    if (serverAddr == 0)
    {
      return(result);
    }
    
    return(driver.AddGroupWrapper(groupName, 
                                  isActive,
                                  updateRate,
                                  clientHandle,
                                  timeBias,
                                  deadband,
                                  RequestedLCID,
                                  serverAddr));
  }
  
  /**
   * Unlike most calls, this native call runs on this instance and not on driver, so it locks this
   * object's monitor.
   */
  public long setGroupActiveState(String groupName, int isActive, long serverAddr)
  {
        
    if (serverAddr == 0)
    {
      return(-1);
    }
    
    return(ChangeGroupActiveFlagWrapper(groupName, isActive, serverAddr));
  }
  
  /**
   * A zero address gives {-1, -1}; otherwise the native pair is returned.
   */
  public long[] changeGroupUpdateRate(String groupName, long updateRate, long serverAddr)
  {
    long[] result = new long[2];
    result[0] = result[1] = -1;
        
    if (serverAddr == 0)
    {
      return(result);
    }
    
    return(ChangeGroupUpdateRateWrapper(groupName, updateRate, serverAddr));
  }
  
  public long changeGroupDeadBand(String groupName, float deadband, long serverAddr)
  {        
    if (serverAddr == 0)
    {
      return(-1);
    }
    
    return(ChangeGroupDeadBandWrapper(groupName, deadband, serverAddr));
  }
  
  /**
   * The item count sent to the native side is taken from itemParms.length, so the whole array is
   * used. A zero address returns null, not an error array.
   */
  public long[] setItemActiveState(String groupName,
                                   long itemParms[],
                                   int active,
                                   long serverAddr)
  {
    if (serverAddr == 0)
    {
      return(null);
    }
    
    return(ChangeItemsActiveStateWrapper(groupName, 
                                         itemParms.length,
                                         itemParms,
                                         active,
                                         serverAddr));
  }
  
  /**
   * groupCount is passed through as given and is not checked against groupParms.length.
   */
  public long removeGroups(int groupCount,
                           long groupParms[],
                           int force,
                           long serverAddr)
  {
    if (serverAddr == 0)
    {
      return(-1);
    }
        
    return(RemoveGroupsWrapper(groupCount, groupParms, force, serverAddr));

  }
  
  /**
   * Starts data-change delivery for the named group; for a valid address the native array is
   * returned as is.
   */
  public long[] AsyncGroup(String groupName, int force, long serverAddr)
  {
    if (serverAddr == 0)
    {
      return(null);
    }
    return(driver.DataOnChangeWrapper(groupName,force, serverAddr));
  }
  
  /**
   * Stops the delivery started by AsyncGroup, identified by the cookie and server handle.
   */
  public long[] UnadvisedAsyncGroup(String groupName, 
                                    long cookie, 
                                    long serverHandle, 
                                    int force,
                                    long serverAddr)
  {
    if (serverAddr == 0)
    {
      return(null);
    }
    return(driver.UnadvisedDataOnChangeWrapper(groupName, 
                                               cookie, 
                                               serverHandle, 
                                               force, 
                                               serverAddr));
  
  }
  
  /**
   * serverCount goes up here and down in doCleanup and shutdownReq; connectServer does not change
   * it. A zero address returns 0 without touching the count.
   */
  public long ServerShutdownReq(long serverAddr)
  {
    if (serverAddr == 0)
    {
      return(0);
    }
    serverCount++;
    return(driver.ServerShutdownWrapper(serverAddr));
  }
  
  /**
   * Every item in the call gets the same active flag. Example: count 3 with isActive true gives
   * {1,1,1}. A negative count throws NegativeArraySizeException.
   */
  public long[] addOpcClientItems(String groupName, 
                                  String groupPath, 
                                  boolean isActive, 
                                  long itemParms[], 
                                  int count,
                                  long serverAddr)
  {
    int i;
    
    if (serverAddr == 0)
    {
      return(null);
    }
    int[] activeStates = new int[count];
    
    for (i=0; i<count; i++)
    {
        if (isActive)
        {
            activeStates[i] = 1;
        }
        else
        {
            activeStates[i] = 0;
        }
    }
    

    // groupName and groupPath go into the native parameters named domainName and itemName, in that
    // order.
    return(AddMultiItemsWrapper(groupName, groupPath, activeStates, itemParms, count, serverAddr));
  }
  
  /**
   * Wraps the single server and client handle pair in one-element arrays and sends an item count
   * of 1.
   */
  public long changeItemClientHandle(String groupName, long serverHandle,
                                     long newHandle, long serverAddr)
  {
    if (serverAddr==0)
      return (-1);
    else
    {
      long serverHandles[] = new long[1];
      long clientHandles[] = new long[1];
      serverHandles[0]=serverHandle;
      clientHandles[0]=newHandle;
      return(ChangeItemsClientHandleWrapper(groupName,1,serverHandles,clientHandles,serverAddr));
    }
  }
  
  public String syncReadItems(String groupName, 
                              String domainName, 
                              long itemParms[],
                              long serverAddr)
  {
    // The trailing comma gives this message the same shape as a native error reply, so callers
    // that cut at the first comma get the message text.
    if (serverAddr==0)
      return("OPC Server Address=0,");
    return (driver.SyncReadWrapper(groupName, domainName, itemParms, serverAddr));
  }
  
  public long[] SyncWriteItems(String groupName,
                               long itemParms[],
                               int valueType[],
                               String valueTypes[],
                               long serverAddr)
  {
    // Returns null for a zero address; otherwise the native array of results is returned
    // unchanged.
    if (serverAddr == 0)
    {
      return(null);
    }
    
    return(driver.SyncWriteItemsWrapper(groupName, itemParms, valueType, valueTypes, serverAddr));
  }
  
  /**
   * Like SyncWriteItems, but with a force flag and the transaction id tid for the asynchronous
   * write.
   */
  public long[] AsyncWriteItems(String groupName,
                                int force,
                                long tid,
                                long itemHandles[],
                                int valueType[],
                                String valueTypes[],
                                long serverAddr)
  {
    if (serverAddr == 0)
    {
      return(null);
    }
    
    return(driver.AsyncWriteItemsWrapper(groupName,
                                         force,
                                         tid,
                                         itemHandles,
                                         valueType,
                                         valueTypes,
                                         serverAddr));
  }
  
  /**
   * The handle array always holds exactly one entry, while count is passed on unchanged.
   */
  public long deleteOpcClientItem(String groupName, 
                                  int count, 
                                  long serverItems, 
                                  long serverAddr)
  {
    if (serverAddr==0)
      return (-1);
    else
    {

      long[] param = new long[1];
            param[0] = serverItems;
      return(DeleteItemsWrapper(groupName,count,param,serverAddr));
    }
      
  }
  
  public String getServerStatus(long serverAddr)
  {
    // Same comma-ended message shape as syncReadItems.
    if (serverAddr==0)
      return ("OPC Server Address=0,");
    else
      return(GetServerStatusWrapper(serverAddr));
  }
  
  public String getServerDelimiter(long serverAddr)
  {
    // Unlike the other string replies, this zero-address result has no comma.
    if (serverAddr==0)
      return ("error");
    
    return(driver.GetServerDelimiterWrapper(serverAddr));
  }
  
  /**
   * Handles a data-change callback. callbackData reads: group client handle, item count, then four
   * fields per item: item handle, quality, timestamp text and value. Example:
   * "5,1,11,192,D,<a,b>," gives group 5, one item with handle 11, quality 192, timestamp "D" and
   * value "a,b". The cookie is matched against the stored server addresses.
   */
  public void covCallback(int cookie, String callbackData)
  {
    int index;
    int serverIndex;
    int groupIndex;
    GeneralOpcContainer group;
    GeneralOpcContainer[] groups;
    long clientHandle;

    // A zero cookie would match an empty slot, so it is ignored.
    if (cookie==0)
		return;
    
    index = callbackData.indexOf(',');
    
    if (index<0)
      return;
    clientHandle = Long.parseLong(callbackData.substring(0,index).trim());

    // Searches from slot 9 down to slot 0; when the loop ends without a match, serverIndex is -1.
    serverIndex = serverAddr.length;
    while(--serverIndex >= 0 && serverAddr[serverIndex] != cookie) ;
    if (serverIndex<0)
      return;

    group = null;
    groups = asyncService[serverIndex].getServer().getOpcGroups();

    // Finds the group whose client handle equals the first field, scanning from the end of the
    // list.
    groupIndex = groups.length;
    while(--groupIndex >= 0 && groups[groupIndex].getClientHandle() != clientHandle);
    if (groupIndex<0)
      return;
    group = groups[groupIndex];

    int index2 = callbackData.indexOf(',', index+1);
    if (index2<0)
      return;
    // At least three commas are needed before the item records are read.
    if (callbackData.indexOf(',', index2+1)<0)
      return;
    int itemCount = Integer.parseInt(callbackData.substring(index+1,index2).trim());
    String tempString = callbackData;
    long tempItem, tempQuality;
    String tempDate;
    String tempValueString;

    while(--itemCount>=0)
    {
      //break up callbackData
      tempString = tempString.substring(index2+1);
      index = tempString.indexOf(',');
      if (index < 0)
		tempItem = -1;
      else
		tempItem = Long.parseLong(tempString.substring(0,index).trim());

      index2 = tempString.indexOf(',', index+1);
      if (index2 < 0)
		tempQuality = -1;
      else
		tempQuality = Long.parseLong(tempString.substring(index+1,index2).trim());

      index = index2;
      index2 = tempString.indexOf(',', index+1);
      if (index2 < 0)
		tempDate = "error";
      else
		tempDate = tempString.substring(index+1,index2);

      index = index2;
      // A value starting with '<' may contain commas. It ends at the first '>' that is directly
      // followed by a comma, and the angle brackets are dropped from the result.
      if (tempString.charAt(index+1)=='<')
      {
	int lastCommaIndex = tempString.indexOf('>', index+1);
	while(tempString.charAt(lastCommaIndex+1) != ',')
	{
	  lastCommaIndex = tempString.indexOf('>', lastCommaIndex+1);
	}
	tempValueString = tempString.substring(index+2,lastCommaIndex).trim();
	index2 = lastCommaIndex+1;
      }
      else
      {
	// A plain value runs to the next comma, so every value, including the last one, has to be
	// followed by a comma.
	index2 = tempString.indexOf(',', index+1);
	tempValueString = tempString.substring(index+1,index2).trim();
      }

      // Handle, timestamp, value and quality go to the matched group. Missing handle or quality
      // fields arrive as -1, and a missing timestamp as "error".
      group.updateOpcItemOutputValue(tempItem,tempDate,tempValueString,tempQuality);
    }
  }

  /**
   * Finds the server by its cookie and then the group by its exact name, scanning both from the
   * end, and tells that group its async callback was removed. A cookie or group name with no match
   * is ignored.
   */
  public void covCallbackDeleted(int cookie, String groupName)
  {
    int index;

    if (cookie==0)
		return;

    if (serverAddr == null)
		return;
    index = serverAddr.length;
    while(--index >= 0 && serverAddr[index] != cookie) ;
    if (index<0)
		return;

    GeneralOpcContainer[] groups = asyncService[index].getServer().getOpcGroups();

    if (groups == null)
		return;

    index = groups.length;
    while(--index >= 0 && !groupName.equals(groups[index].getGroupName()));
    if (index<0)
		return;

    groups[index].asyncCallbackDeleted();
  }

  /**
   * Releases the slot in the same way as doCleanup, with the same packing shift, but makes no
   * native cleanup call. It also sets shutdownReason to a single space.
   */
  public void shutdownReq(long serverAddr)
  {
    serverCount--;
    
    int k = 0;
    
    do
    {
      if (this.serverAddr[k] == serverAddr)
      {
        GeneralOpcClientAsyncService temp = asyncService[k];
        if (k < 9)
        {
          while ((k<9) && (this.serverAddr[k+1] != 0))
          {
            this.serverAddr[k] = this.serverAddr[k+1];
            asyncService[k] = asyncService[k+1];
            k++;
          }
        }
        
        this.serverAddr[k] = 0;
        asyncService[k] = null;
        shutdownReason = " ";
        
        return;
      }
    
    }while((++k)<=9);
    
  }
  
  /**
   * Any string whose native conversion yields exactly 0.0 is reported as invalid.
   */
  public boolean validDateTime (String dateString)
  {
    if (dateStringToVariantTimeWrapper(dateString) == 0.0)
      return (false);
    else return(true);
  }
  
  public String getServerInterface(long serverAddr)
  {
    if (serverAddr != 0)
        return(getServerInterfaceWrapper(serverAddr));
    else
        return("OPC Server Address=0,");
  }
  
  
  
  /**
   * Every native wrapper is a synchronized instance method, so calls through the same object,
   * usually driver, run one at a time on that object's monitor.
   */
  public synchronized native long LocalInitWrapper();
  public synchronized native String GetServerDelimiterWrapper(long serverAddr);
  public synchronized native String CreateLocalOPCServerWrapper(String unparsedServerString);
  public synchronized native String CreateRemoteOPCServerWrapper(String unparsedServerString, String hostName);
  public synchronized native void LocalCleanupWrapper(long serverAddr);
  public synchronized native String BrowseOPCItemsWrapper(long serverAddr);
  public synchronized native String BrowseOPCBranchesWrapper(String branchName,
                                                             boolean isFlat,
                                                             long serverAddr,
                                                             String filter);
  public synchronized native long[] AddGroupWrapper(String groupName, 
                                                    boolean isActive, 
                                                    long updateRate,
                                                    long clientHandle, 
                                                    long timeBias, 
                                                    long deadBand,
                                                    long RequestedLCID, 
                                                    long serverAddr);
  public synchronized native String SyncReadWrapper(String groupName, String domainName, long itemParms[], long serverAddr);
  public synchronized native long[] SyncWriteItemsWrapper(String groupName, long itemParms[], int valueType[], String valueTypes[], long serverAddr);
  public synchronized native long[] AsyncWriteItemsWrapper(String groupName, 
                                                    int force,
                                                    long tid,
                                                    long itemHandles[],
                                                    int valueType[],
                                                    String valueTypes[],
                                                    long serverAddr);
  public synchronized native long[] ChangeGroupUpdateRateWrapper(String groupName, long updateRate, long serverAddr);
  public synchronized native long ChangeGroupActiveFlagWrapper(String groupName, int isActive, long serverAddr);
  public synchronized native long ChangeGroupDeadBandWrapper(String groupName, float deadband, long serverAddr);
  public synchronized native long RemoveGroupsWrapper(int groupCount, long groupParms[], int force, long serverAddr);
  public synchronized native long[] AddMultiItemsWrapper(String domainName, 
                                                    String itemName, 
                                                    int activeStates[], 
                                                    long clientHandles[],
                                                    int itemNum,
                                                    long serverAddr);
  public synchronized native long[] ChangeItemsActiveStateWrapper(String groupName,
                                                             int itemNum,
                                                             long serverParms[],
                                                             int activeState,
                                                             long serverAddr);
  public synchronized native long ChangeItemsClientHandleWrapper(String groupName,
                                                            int itemNum,
                                                            long serverHandles[],
                                                            long clientHandles[],
                                                            long serverAddr);
  public synchronized native long DeleteItemsWrapper(String groupName,
                                                      int itemNum,
                                                      long serverParms[],
                                                      long serverAddr);
  public synchronized native String GetServerStatusWrapper(long serverAddr);
  public synchronized native long[] DataOnChangeWrapper(String groupHandle,
                                                        int active,
                                                        long serverAddr);
  public synchronized native long[] UnadvisedDataOnChangeWrapper(String groupName,
                                                        long cookieAddr,
                                                        long serverHandle,
                                                        int active,
                                                        long serverAddr);
  public synchronized native long ServerShutdownWrapper(long serverAddr);
  public synchronized native void UnadviseShutdownWrapper(long handle, long addr);
  public synchronized native double dateStringToVariantTimeWrapper(String time);
  public synchronized native String getServerInterfaceWrapper(long serverAddr);
  
  
  public synchronized native String getServerListWrapper(String hostName);
  public synchronized native String queryPropertiesWrapper(String itemPath, long serverAddr);
  public synchronized native String getItemPorpertiesWrapper(String itemPath, 
                                                             int count,
                                                             long propertyIds[],
                                                             long serverAddr);
  public synchronized native String lookupItemIDsWrapper(String itemIDs, 
                                                         int count,
                                                         long propertyIds[],
                                                         long serverAddr);
  
  /**
   * Set to a single space by shutdownReq.
   */
  public String shutdownReason;
  /**
   * The shared instance chosen in doInit; most native calls go through it.
   */
  public static Java2OpcServer driver = null;
  /**
   * Native server addresses, one slot per connection, filled from slot 0 with 0 marking a free
   * slot. Entries line up by index with asyncService.
   */
  public static long serverAddr[] = new long[]{0,0,0,0,0,0,0,0,0,0};
  /**
   * The async service for the server at the same index in serverAddr; the callbacks use it to
   * reach that server's groups.
   */
  public static GeneralOpcClientAsyncService asyncService[] = new GeneralOpcClientAsyncService[10];
  /**
   * Raised by ServerShutdownReq and lowered by doCleanup and shutdownReq, even when no slot
   * matches, so it is not a count of the filled slots.
   */
  public static int serverCount = 0;
}
