package tridium.nre.drivers;

import java.util.Vector;

import tridium.nre.Driver;
import tridium.nre.win32.opc.GeneralOpcClientAsyncService;

/*
 * OpcDriver.java
 *
 */

public abstract class OpcDriver extends Driver implements OpcClient
{
   /**
    * A null s throws NullPointerException, here and in every other parse method. A reply ending in
    * S_OK or error yields the single entry "No Group", never an empty array.
    */
   public String [] parseGroups( String s )
   {
      String [] noGroup = {"No Group"};
      if ( (s.endsWith("S_OK") ) || (s.endsWith("error")) )
      {
         return noGroup;
      }
      else
      {
         // Otherwise only 'B'-marked pairs are kept; see parseList.
         return parseList(s, 'B');
      }
   }

   /**
    * Splits ';'-terminated "item,desc,type" entries into flat triples ordered item, type, desc.
    * For example "1,Type,VT_I2;2,Value,VT_R8;" gives [1, VT_I2, Type, 2, VT_R8, Value].
    */
   public String [] parseProperties( String s )
   {
      Vector  v  = new Vector();
      int begin  = 0;
      int pos    = 0;
      int end    = s.indexOf(';',begin);

      // Only the exact reply "error" maps to ["error"].
      if( s.equals("error") )
      {
         v.addElement("error");
      }
      else
      {
         // A string with no ';', or with one only at index 0, yields ["No properties"].
         if( end > 0 )
         {
            while( end > 0 )
            {
               String entry = s.substring(begin, end);
               // Each entry needs at least two commas, or substring throws
               // StringIndexOutOfBoundsException. With no comma indexOf gives -1, and with one
               // comma the desc range is reversed. pos stays 0.
               String s_item = entry.substring(pos, entry.indexOf(',',pos) ).trim();
               // Entries whose item starts with '-' are dropped.
               if (!s_item.startsWith("-"))
               {
                  // desc runs from the first comma to the last, so it may itself contain commas.
                  String s_desc = entry.substring(entry.indexOf(',',pos)+1, entry.lastIndexOf(',')).trim();
                  String s_type = entry.substring(entry.lastIndexOf(',')+1).trim();
                  v.addElement(s_item); v.addElement(s_type); v.addElement(s_desc);
               }
               
               // end is always below s.length(), so the loop stops only when no further ';' is
               // found. Text after the last ';' is ignored.
               if( end < s.length() )
               {
                  begin = end + 1;
                  end = s.indexOf(';',begin);
               }
               else
               {
                  end = 0;
               }
            }
         }
         else
         {
            v.addElement("No properties");
         }
      }
      String [] result_array = new String[v.size()];
      v.copyInto(result_array);

      return result_array;
   }

   /**
    * Each value must be followed by a comma, because text after the last comma is dropped. "1,2,3"
    * gives [1, 2] while "1,2,3," gives [1, 2, 3]. A string with no comma gives an empty array, and
    * empty fields are kept.
    */
   public String [] parsePropertyValues( String s )
   {
      Vector  v  = new Vector();
      int begin  = 0;
      int end    = s.indexOf(',',begin);

      if( !s.equals("error") )
      {
         while( end >= 0 )
         {
            v.addElement(s.substring(begin, end));

            // end is always below s.length(), so the else branch does not run. The loop ends when
            // indexOf returns -1.
            if( end < s.length() )
            {
               begin = end + 1;
               end = s.indexOf(',',begin);
            }
            else
            {
               end = -1;
            }
         }
      }
      else
      {
         v.addElement("error");
      }

      String [] result_array = new String[v.size()];
      v.copyInto(result_array);

      return result_array;
   }

   /**
    * Same splitting rules as parsePropertyValues, including dropping text after the last comma.
    */
   public String [] parsePropertyItemIDs( String s )
   {
      Vector  v  = new Vector();
      int begin  = 0;
      int end    = s.indexOf(',',begin);

      if( !s.equals("error") )
      {
         while( end >= 0 )
         {
            v.addElement(s.substring(begin, end));

            if( end < s.length() )
            {
               begin = end + 1;
               end = s.indexOf(',',begin);
            }
            else
            {
               end = -1;
            }
         }
      }
      else
      {
         v.addElement("error");
      }

      String [] result_array = new String[v.size()];
      v.copyInto(result_array);

      return result_array;
   }

   /**
    * Replies starting with "error,S_OK" or "S_OK,S_OK" yield ["No Item"]. Anything else keeps only
    * 'L'-marked pairs.
    */
   public String [] parseItems( String s )
   {
      String [] noItem = {"No Item"};
      if ( (s.startsWith("error,S_OK")) || (s.startsWith("S_OK,S_OK")) )
      {
         return noItem;
      }
      else
      {
         return parseList(s,'L');
      }
   }

   /**
    * Returns name/value pairs. A token starting with marker is kept without the marker, followed
    * by the next token whatever its prefix. Other tokens are skipped. With 'B',
    * "Bboiler,b1,x,Bfan,f1" gives [boiler, b1, fan, f1].
    */
   public String [] parseList( String s, char marker )
   {
      Vector  v = new Vector();
      int comma = 0;
      int begin = 0;
      String token;

      if( !s.equals("error") )
      {
         while( comma >= 0 )
         {
            comma = s.indexOf(',',begin);

            if( comma < 0 )
            {
               token = s.substring(begin);
            }
            else
            {
               token = s.substring(begin,comma);
            }
            // Empty tokens from adjacent commas are skipped.
            if( token.length() > 0 && token.charAt(0) == marker )
            {
               token = token.substring(1);
               v.addElement(token);
               // A marked token at the end has no partner, so the result then has odd length:
               // "Bgrp" gives [grp].
               if( comma < 0 ) break;
               begin = comma + 1;

               comma = s.indexOf(',',begin);
               if( comma < 0 )
               {
                  token = s.substring(begin);
                  v.addElement(token);
               }
               else
               {
                  token = s.substring(begin,comma);
                  v.addElement(token);
               }
            }

            // Moves past the token just read, which is the partner after a marked token. When
            // comma is -1 the loop condition ends the walk.
            begin = comma + 1;
         }
      }
      else
      {
         // Only the exact reply "error" comes back unchanged as a one-entry array.
         v.addElement(s);
      }

      String [] result_array = new String[v.size()];
      v.copyInto(result_array);

      return result_array;
   }

   public int opcClientWait( ) { return 0; }
   public int TransactionType( ) { return 0; }
   public String Group( ) { return ""; }
   public String Item( ) { return ""; }
   public byte[] Data( ) { return new byte[0]; }
   public void opcClientDisconnect( ) {}
   public boolean opcClientStartAdviseOnItem( String grp, boolean active ) { return false; }
   public boolean opcClientStopAdviseOnItem( String grp ) { return false; }
   public boolean opcClientConnect( String grp, String grpName ) { return false; }

   public abstract int init();
   public abstract boolean start();
   public abstract void stop(long serverHandle);

   public abstract void doCleanup(long serverHandle);

   public abstract String getServerList(String host);

   public abstract long connectServer(String host, GeneralOpcClientAsyncService gopcas);
   public abstract long connectServer(String host, String progID, GeneralOpcClientAsyncService gopcas);

   public abstract String[] getRootGroups(long serverHandle);
   public abstract String[] getRootItems(long serverHandle);
   public abstract String[] getGroupItems(String itemID, boolean b, long serverHandle, String emptyVar);
   public abstract String[] getGroups(String itemID, boolean b, long serverHandle, String emptyVar);

   public abstract long setGroupActiveState(String grpName, int cycle, long serverHandle);
   public abstract long[] setItemActiveState(String emptyVar, long[] is, int count, long serverHandle);

   public abstract String browseBranch(String branch, boolean b, long serverHandle, String emptyVar);

   public abstract long[] addGroup(String grpName, boolean active, long UpdateRate, long timeBias, long Deadband, long LocaleID, long hnd, long handle);

   public abstract long[] AsyncGroup(String grpName, int cycle, long handle);
   public abstract long[] UnadvisedAsyncGroup(String emptyStr, long adviseType, long dataCache, int asyncAdvise, long handle);
   public abstract long ServerShutdownReq(long handle);
   public abstract long[] addOpcClientItems(String grpName, String items, boolean ociArgs, long[] iList, int clientHandles, long handle);
   public abstract long changeItemClientHandle(String grpName, long itemList, long clientHandle, long serverHandle);

   public abstract String syncReadItems(String grpName, String items, long[] vqt, long handle);
   public abstract long[] SyncWriteItems(String grpName, long[] handles, int[] varList, String[] qual, long handle);
   public abstract long[]  AsyncWriteItems(String grpName, int varList, long handle, long[] handles, int[] varList0, String[] qual, long count);
   
   public abstract long deleteOpcClientItem(String emptyStr, int grpHandle, long itemHandle, long handle);

   public abstract String getServerStatus(long l);

   public abstract long removeGroups(int isDefault, long[] removeList, int handle, long handle0);

   public abstract boolean validDateTime(String szDateTime);

   public abstract long[] changeGroupUpdateRate(String grpName, long timeBias, long loc);

   public abstract long changeGroupDeadBand(String grpName, float Deadband, long handle);
      
   public abstract String getServerInterface(long handle);

   public abstract String[] queryItemProperties(String emptyStr, long loc);

   public abstract String[] getItemProperties(String item, int size, long[] propIdList, long handle);
   public abstract String[] lookupPropertyIDs(String item, int size, long[] sb, long handle);
   
   public abstract String getServerDelimiter(long handle);

   public OpcDriver()
   {
      // All OPC client implementations share the driver name "opcClient".
      super("opcClient");
   }
}
