/*
 * Opens and configures the serial port a UPS is attached to, using the "comm" driver from Nre.
 * getCommPort() takes the port name from the "power.comPort" property. open() resolves that name
 * through the driver, claims the port with a two-second timeout, sets 1200 baud, 8 data bits, 1
 * stop bit, no parity and no flow control, and keeps the port in the port field. When the name is
 * unknown, the thrown message lists the serial ports nobody currently owns.
 */
package tridium.nre.win32.power;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import tridium.nre.Nre;
import tridium.nre.drivers.TCommDriver;

/**
 * This helper class provides some utilities for managing serial comm.
 *
 */
public class UpsDriverSerialHelper
{
    // //////////////////////////////////////////////////////////////////////////
    // Fields
    // //////////////////////////////////////////////////////////////////////////

    protected SerialPort port = null;

    // //////////////////////////////////////////////////////////////////////////
    // Public Methods
    // //////////////////////////////////////////////////////////////////////////

    public String getCommPort()
    {
        final String s = Nre.platform().getDriverProperty("power.comPort");

        // Defaults to COM1 when the property is absent and upper-cases the result, so "com3"
        // becomes "COM3".
        return (s == null ? "COM1" : s).toUpperCase();
    }

    public SerialPort open() throws Exception
    {
        final TCommDriver comm = driver();
        CommPortIdentifier port_id = null;

        final String commPortName = getCommPort();

        try
        {
            port_id = comm.getPortIdentifier(commPortName);
        }
        catch (final NoSuchPortException e)
        {
            // Replaces the driver's exception with one naming the bad port and the free serial
            // ports, e.g. "'COM9' not a valid comm port. Valid ports are COM1 COM2."
            throw new NoSuchPortException(new StringBuffer()
               .append("'").append(commPortName)
               .append("' not a valid comm port.\n")
               .append("Valid ports are " + getValidCommPorts(comm))
               .append(".")
               .toString());
        }

        try
        {
            // 2000 is the open timeout in milliseconds, and "powerDriver" is the owner name
            // recorded for the port.
            port = (SerialPort)port_id.open("powerDriver", 2000);
        }
        catch (final PortInUseException e)
        {
            new StringBuffer()
               .append("'").append(commPortName).append("'")
               .append(" is already inuse by ")
               .append(port_id.getCurrentOwner()).toString();

            throw e;
        }

        try
        {
            // -- 1200 baud, 8 data bits, 1 stop bit, no parity
            port.setSerialPortParams(1200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

            // -- no flow control
            port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        }
        catch (final UnsupportedCommOperationException e)
        {
            new StringBuffer().append("Unsupported comm parameter for ").append(port_id.getCurrentOwner()).toString();

            // Closing before rethrowing keeps a failed setup from leaving the port owned; the
            // field still refers to the closed port.
            port.close();
            throw e;
        }

        return port;
    }

    public String getValidCommPorts()
    {
        return getValidCommPorts(driver());
    }

    // //////////////////////////////////////////////////////////////////////////
    // Private Methods
    // //////////////////////////////////////////////////////////////////////////

    private final String getValidCommPorts(final TCommDriver comm)
    {
        final Enumeration<?> enu = comm.getPortIdentifiers();

        String str = "";
        while (enu.hasMoreElements())
        {
            final CommPortIdentifier port_id = (CommPortIdentifier)enu.nextElement();

            // Only serial ports that nobody currently owns are listed, so a port this helper
            // already has open is left out.
            if (port_id.getPortType() == CommPortIdentifier.PORT_SERIAL && !port_id.isCurrentlyOwned())
            {
                final String name = port_id.getName();
                if (str.indexOf(name) < 0)
                {
                    // Names are joined with single spaces, and a name already present in the
                    // string is skipped.
                    if (str.length() > 0)
                        str = str.concat(" ");

                    str = str.concat(name);
                }
            }
        }
        return str;
    }

    private final TCommDriver driver()
    {
        // The comm driver is looked up again on each call, not cached.
        return (TCommDriver)Nre.driver("comm");
    }

}
