/*
 * Abstract driver registered as ndio. A subclass implements the initialize and shutdown lifecycle,
 * per-input reads and writes of IO type, UI type, config state, values and config codes, UI
 * counts, first-read checks and error flags. It also implements processor checks by pid and
 * keepAlive.
 */
package tridium.nre.drivers;

import tridium.nre.Driver;

public abstract class NdioDriver extends Driver
{
    /**
     * Protected, so only subclasses and package code can start or stop the driver.
     */
    protected abstract void initialize();
    protected abstract void shutdown();

    public abstract int readIoType(int inputNumber);
    public abstract int readIoConfigState(int inputNumber);
    public abstract int readUIType(int inputNumber, int uiNumber);
    public abstract void writeUIType(int inputNumber, int uiNumber, int type);
    public abstract int readValue(int inputNumber, int valueNumber, int used);
    public abstract void writeValue(int inputNumber, int valueNumber,
                                        int used, int value);
    public abstract long readUICount(int inputNumber, int uiNumber);
    public abstract boolean checkFirstRead(int inputNumber);
    public abstract long checkFirstReadTimestamp(int inputNumber);
    public abstract int getErrorFlags(int inputNumber);

    public abstract int readConfigCode(int input);
    public abstract void writeConfigCode(int input, int value);

    public abstract boolean isProcessorOk( int pid );
    
    public abstract void keepAlive();
    
    protected NdioDriver driver = null;

//  a glue type driver which is connected to station by the station
//  this driver needs to have initialize called
    public NdioDriver()
    {
        super("ndio");
    }
}
