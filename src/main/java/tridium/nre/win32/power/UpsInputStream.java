/*
 * Turns successive bytes of a UPS reply into scaled readings. Each read method consumes one byte
 * and rounds to one decimal place, e.g. readLoad() turns 19 into 99.5 and readFrequency() turns 80
 * into 60.0.
 */
package tridium.nre.win32.power;

import java.io.ByteArrayInputStream;

/**
 * This is the InputStream to a dataList.
 *
 *
 */
public class UpsInputStream extends ByteArrayInputStream
{
    public UpsInputStream(final byte[] data)
    {
        super(data);
    }

    public float readLoad()
    {
        return (float)(Math.round(52.36842 * read()) / 10.0);
    }

    public float readBatteryCharge()
    {
        final int i = read();

        // Bytes below 180 give 29, above 237 give 100, and 200 gives 54.3.
        return (i < 180 ? 29f : i > 237 ? 100f : (float)(Math.round((1.2033898305084745 * i - 186.4) * 10.0) / 10.0));
    }

    public float readVoltage()
    {
        final int i = read();

        return (i < 22 ? 26f : (float)(Math.round((0.76923 * i + 9.85) * 10.0) / 10.0));
    }

    public float readInvVoltage()
    {
        return (float)(Math.round(0.7254901960784313 * read() * 10.0) / 10.0);
    }

    public float readFrequency()
    {
        final int i = read();

        return (i < 41 ? 0f : (float)(Math.round(48000.0 / i) / 10.0));
    }
}
