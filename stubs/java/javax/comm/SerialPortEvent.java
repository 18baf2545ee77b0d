/*
 * Stand-in for javax.comm.SerialPortEvent (Java Communications API),
 * which no registry serves: written from its callers in tridium.nre.
 */
package javax.comm;

import java.util.EventObject;

/**
 * SerialPortEvent tells a listener that data arrived, the output
 * emptied, a modem line changed or a line error happened.
 */
public class SerialPortEvent extends EventObject
{
  public static final int DATA_AVAILABLE      = 1;
  public static final int OUTPUT_BUFFER_EMPTY = 2;
  public static final int CTS = 3;
  public static final int DSR = 4;
  public static final int RI  = 5;
  public static final int CD  = 6;
  public static final int OE  = 7;
  public static final int PE  = 8;
  public static final int FE  = 9;
  public static final int BI  = 10;

  public SerialPortEvent(SerialPort src, int eventType, boolean oldValue, boolean newValue)
  {
    super(src);
    // oldValue and newValue are dropped here, while javax.comm returns them via getters.
    this.eventType = eventType;
  }

  public int getEventType() { return eventType; }

  private int eventType;
}
