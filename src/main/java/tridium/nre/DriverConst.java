package tridium.nre;

/**
 * DriverConst declares constants for the names of the driver modules
 * that are implemented inside the framework.
 */
public interface DriverConst
{

  /** Driver module: license validation */
  public static final String LICENSE   = "license";

  /** Driver module: timer services */
  public static final String TIMERS    = "timers";

  /** Driver module: low level serial ports */
  public static final String COMM      = "comm";

  /** Driver module: dialup networking */
  public static final String DIALUP    = "dialup";

  /** Driver module: ethernet LAN */
  public static final String ETHERNET  = "ethernet";

  /** Driver module: LON support */
  public static final String LON       = "lon";

  /** Driver module: Window manager */
  public static final String WINDOW    = "window";

  /** Driver module: power management */
  public static final String POWER    = "power";

  /** Driver module: line printer */
  public static final String PRINT    = "lineprt";

  /** Driver module: Socket driver */
  public static final String SOCKET    = "socket";

  /** Driver module: Watchdog timer */
  public static final String WATCHDOG    = "watchdog";

  /** Driver module: OPC Data Access Client driver */
  public static final String OPCCLIENT = "opcClient";

  /** Driver module: OPC Data Access Server */
  public static final String OPCDASERVER = "opcDAServer";

  /** Driver module: Serial driver for EIB */
  public static final String EIBSERIAL    = "eibSerial";

  /** Driver module: NDIO driver */
  public static final String NDIO    = "ndio";

  /** Driver module: System Monitor */
  public static final String SYSMON    = "sysmon";
  
  /** Driver module: DeviceNet */
  public static final String DEVICENET    = "devicenet";

  /** Driver module: CCN */
  public static final String CCN    = "ccn";

  /** Driver module: MSTP Network */
  public static final String MSTP    = "mstp";

}
