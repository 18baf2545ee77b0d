/*
 * Decodes one raw UPS reply into load, battery charge, voltages, frequencies and status flags, all
 * set once in the constructor, and keeps the raw bytes for toString(). The constructor walks the
 * bytes in order through UpsInputStream, where each read advances one position, so the byte layout
 * is fixed by the sequence of calls.
 */
package tridium.nre.win32.power;

/**
 * UpsReponse models response from a UPS.
 *
 *
 */
public class UpsResponse
{
    // //////////////////////////////////////////////////////////////////////////
    // Fields
    // //////////////////////////////////////////////////////////////////////////

    // -- Response data
    private byte[] rawdata;

    private float load;
    private float charge;
    private float inputVoltage;
    private float outputVoltage;
    private float inputFreq;
    private float outputFreq;

    private boolean acPowerFail = false;
    private boolean batteryLow = false;
    private boolean upsOff = false;
    private boolean upsFault = false;
    private boolean upsTest = false;

    // //////////////////////////////////////////////////////////////////////////
    // Access
    // //////////////////////////////////////////////////////////////////////////

    // -- Response data items

    public float getLoad()
    {
        return load;
    }

    public float getCharge()
    {
        return charge;
    }

    public float getInputVoltage()
    {
        return inputVoltage;
    }

    public float getOutputVoltage()
    {
        return outputVoltage;
    }

    public float getInputFreq()
    {
        return inputFreq;
    }

    public float getOutputFreq()
    {
        return outputFreq;
    }

    public boolean isAcPowerFail()
    {
        return acPowerFail;
    }

    public boolean isBatteryLow()
    {
        return batteryLow;
    }

    public boolean isUpsOff()
    {
        return upsOff;
    }

    public boolean isUpsFault()
    {
        return upsFault;
    }

    public boolean isUpsTest()
    {
        return upsTest;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Utilities
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Return a hex dump of the raw data followed by the decoded values.
     */
    public String toString()
    {
        final StringBuffer s = new StringBuffer();

        // -- Raw data

        s.append("UpsResponse: \n");
        // The dump shows offsets and 16 bytes per line before the decoded values.
        s.append(HexFormatUtil.hexByte(rawdata));

        // -- Response data

        s.append("\n  load           = " + load);
        s.append("\n  battery charge = " + charge);
        s.append("\n  input voltage  = " + inputVoltage);
        s.append("\n  output voltage = " + outputVoltage);
        s.append("\n  input freq     = " + inputFreq);
        s.append("\n  output freq    = " + outputFreq);

        // -- Fault data

        s.append("\n  acPowerFail    = " + acPowerFail);
        s.append("\n  batteryLow     = " + batteryLow);
        s.append("\n  upsOff         = " + upsOff);
        s.append("\n  upsFault       = " + upsFault);
        s.append("\n  upsTest        = " + upsTest);

        return s.toString();
    }

    // //////////////////////////////////////////////////////////////////////////
    // Construction
    // //////////////////////////////////////////////////////////////////////////

    public UpsResponse(final byte[] rawdata)
    {
        this.rawdata = rawdata;

        // Reading past the end of rawdata yields -1 from ByteArrayInputStream, which the readers
        // scale like any other byte, so a short reply still builds an object.
        final UpsInputStream in = new UpsInputStream(rawdata);

        load = in.readLoad();
        charge = in.readBatteryCharge();
        inputVoltage = in.readVoltage();
        outputVoltage = in.readVoltage();
        inputFreq = in.readFrequency();
        // Bytes 5, 7 and 8 are read only to skip them. The layout is load 0, charge 1, input
        // voltage 2, output voltage 3, input frequency 4, output frequency 6, and fault bytes 9
        // and 10.
        in.read();
        outputFreq = in.readFrequency();
        in.read();
        in.read();

        // -- alarm in first fault byte
        int b = in.read();

        // A fault byte of 0x83 sets acPowerFail, batteryLow and upsOff; if the reply ends before
        // this byte, -1 has all bits set and every flag becomes true.
        acPowerFail = (b & 0x01) == 0x01;
        batteryLow = (b & 0x02) == 0x02;
        upsOff = (b & 0x80) == 0x80;

        // -- faults in second fault byte
        b = in.read();

        // Only bits 0 and 2 are tested, so 0x05 sets both upsFault and upsTest.
        upsFault = (b & 0x01) == 0x01;
        upsTest = (b & 0x04) == 0x04;

        // -- voltage data

        if (acPowerFail)
        {
            // On AC failure bytes 11 to 14 are skipped, byte 15 replaces the output voltage from
            // byte 3 using the inverter scaling, and input voltage is forced to 0.
            in.read();
            in.read();
            in.read();
            in.read();
            outputVoltage = in.readInvVoltage();
            inputVoltage = 0f;
        }
    }
}
