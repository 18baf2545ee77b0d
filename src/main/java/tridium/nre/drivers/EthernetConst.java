/*
 * Frame size limits in bytes for Ethernet and 802.3.
 */
package tridium.nre.drivers;

public interface EthernetConst
{
  /**
   * 1500 bytes of payload plus the 14-byte header give 1514.
   */
  public final static int MAX_ETHER_LENGTH = 1514; // excludes FCS
  /**
   * The 64-byte Ethernet minimum less the 4-byte FCS gives 60.
   */
  public final static int MIN_ETHER_LENGTH = 60; // excludes FCS

  public final static int MAC_LAYER_HEADER_LENGTH = 14;  // for Ethernet & 802.3
  public final static int ETHER_ADDR_LENGTH       =  6;
  public final static int ETHER_TYPE_LENGTH       =  2;

  public final static int MAX_802_3_LENGTH = 1500;
}
