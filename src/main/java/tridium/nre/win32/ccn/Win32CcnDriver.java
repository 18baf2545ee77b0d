package tridium.nre.win32.ccn;

import java.util.StringTokenizer;

import tridium.nre.drivers.CcnCommProps;
import tridium.nre.drivers.CcnDriver;
import tridium.nre.drivers.CcnObjectDef;
import tridium.nre.drivers.CcnResponseBuffer;
import tridium.nre.drivers.CcnTableDef;
import tridium.nre.drivers.CcnVariableDef;

/**
 * Win32CcnDriver is a test driver harness providing
 * static API demonstrations and tests.
 *
 */
public class Win32CcnDriver extends CcnDriver {

	private static final boolean DEFAULT_DEBUG_MODE = false;
	private static final int DEFAULT_BAUD_RATE = 9600;
	/**
	 * 239 is above the signed byte range and becomes -17 when main casts it to byte.
	 */
	private static final int DEFAULT_RX_ADDR = 239;
	private static final int DEFAULT_RX_BUS = 0;
	private static final int DEFAULT_TIMEOUT = 7000;
	private static final int DEFAULT_BASE = 10;
	/**
	 * 140 is above the signed byte range and becomes -116 when cast to byte before sending.
	 */
	private static final int DEFAULT_TX_ADDR = 140;
	private static final int DEFAULT_TX_BUS = 0;
	private static final int DEFAULT_RT_TYPE = 32;
	private static final int DEFAULT_RT_INST = 1;
	private static final int DEFAULT_RT_BLOCK = 6;
	private static final int DEFAULT_RT_BSIZE = 0;
	private static final int DEFAULT_RT_PID = 5;

	/**
	 * This is static, so it is shared by all instances. main sets it from the debug argument.
	 */
	private static boolean debugMode = DEFAULT_DEBUG_MODE;
	private boolean commOpened = false;

	/**
	 * Load the native ccn library
	 *
	 */
	@Override
	protected void doLoad() {
		loadLibrary("ccn");
	}

	/**
	 * Open the driver comm port.
	 *
	 * @param p the comm properties
	 */
	@Override
	public void openDriverComm(CcnCommProps p) {
		int result = openDriverCommJNI(p);
		// Only a return code of 0 counts as open. Every other code leaves commOpened false and
		// throws.
		commOpened = (result == 0);
		if (commOpened) {
			return; // everything is cool
		} else {
			throw new RuntimeException("Error opening " +
				new String(p.getCommPortName()) + "; return code = " + result);
		}
	}

	/**
	 * Change the name of a table.
	 *
	 * @param td the table definition
	 * @return the response
	 */
	@Override
	public CcnResponseBuffer changeTableName(CcnTableDef td) {
		// This guard and the ones that follow refuse the native call until openDriverComm has
		// succeeded. Calls made before that throw RuntimeException.
		if (commOpened)
			return changeTableNameJNI(td);
		else
			throw new RuntimeException(
				"Cannot proceed because this Win32CcnDriver has no open comm port.");
	}

	/**
	 * Read the contents of a table.
	 *
	 * @param td the table definition
	 * @return the table contents
	 */
	public CcnResponseBuffer readTable(CcnTableDef td) {
		if (commOpened)
			return readTableJNI(td);
		else
			throw new RuntimeException(
				"Cannot proceed because this Win32CcnDriver has no open comm port.");
	}

	/**
	 * Write to a table.
	 *
	 * @param td the table definition
	 * @param data the data to write to the table
	 * @return the response
	 */
	@Override
	public CcnResponseBuffer writeTable(CcnTableDef td, byte[] data) {
		if (commOpened)
			return writeTableJNI(td, data);
		else
			throw new RuntimeException(
				"Cannot proceed because this Win32CcnDriver has no open comm port.");
	}

	/**
	 * Read a variable.
	 *
	 * @param vd the variable definition
	 * @return the response
	 */
	public CcnResponseBuffer readVariable(CcnVariableDef vd) {
		if (commOpened)
			return readVariableJNI(vd);
		else
			throw new RuntimeException(
				"Cannot proceed because this Win32CcnDriver has no open comm port.");
	}

	/**
	 * Write a variable.
	 *
	 * @param vd the variable definition
	 * @param theValue the value to write
	 * @return the response buffer
	 */
	@Override
	public CcnResponseBuffer writeVariable(CcnVariableDef vd, float theValue) {
		if (commOpened)
			return writeVariableJNI(vd, theValue);
		else
			throw new RuntimeException(
				"Cannot proceed because this Win32CcnDriver has no open comm port.");
	}

	/**
	 * Auto a variable.
	 *
	 * @param vd the variable definition
	 * @return the response
	 */
	@Override
	public CcnResponseBuffer autoVariable(CcnVariableDef vd) {
		if (commOpened)
			return autoVariableJNI(vd);
		else
			throw new RuntimeException(
				"Cannot proceed because this Win32CcnDriver has no open comm port.");
	}

	/**
	 * Close the driver. The comm port is closed.
	 *
	 */
	public void closeDriver() {
		// This throws if the port was never opened, which is why main checks commOpened before
		// calling it.
		if (commOpened)
			closeDriverJNI();
		else
			throw new RuntimeException(
				"Cannot proceed because this Win32CcnDriver has no open comm port.");
	}

	/**
	 * Read the contents of an object.
	 *
	 * @param od the object definition
	 * @return the response
	 */
	public CcnResponseBuffer readObjectData(CcnObjectDef od) {
		if (commOpened)
			return readObjectDataJNI(od);
		else
			throw new RuntimeException(
				"Cannot proceed because this Win32CcnDriver has no open comm port.");
	}

	/**
	 * Send a byte array back.
	 *
	 * @param bytes byte array to be sent back
	 * @return the response
	 */
	public CcnResponseBuffer sendByteArray(byte[] bytes) {
		if (commOpened)
			return sendByteArrayJNI(bytes);
		else
			throw new RuntimeException(
				"Cannot proceed because this Win32CcnDriver has no open comm port.");
	}


	/**
	 * Turn low level CCN-shell debugging on or off.
	 *
	 * @param	flag	turn debug on if true, off if false.
	 */
	public void setLowLevelDebug(boolean flag, int theFlags) {
		// Unlike the table and variable calls, this one is not guarded by commOpened.
		setLowLevelDebugJNI(flag, theFlags);
	}

	/**
	 * Allows non-standard parameters to be set in the driver.
	 * Caution recommended!
	 *
	 */
	@Override
	public int changeExtendedParams(boolean doRepeater, boolean doMultiplex,
		short timeout, byte extraPackets, byte controlLoopDelay,
		int rcvBuffSize) {
		// Not guarded by commOpened; the native return code is passed through unchanged.
		return changeExtendedParamsJNI(doRepeater, doMultiplex,
			timeout, extraPackets, controlLoopDelay, rcvBuffSize);
	}

	//----------------------------------------------------------------------------
	// Native methods
	//----------------------------------------------------------------------------

	/**
	 * Open the driver comm port.
	 *
	 * @param p the comm properties
	 * @return the return code, 0 on success
	 */
	final synchronized native private int openDriverCommJNI(CcnCommProps p);

	/**
	 * Change the name of a table.
	 *
	 * @param td the table definition
	 * @return the response
	 */
	final synchronized private native CcnResponseBuffer changeTableNameJNI(CcnTableDef td);

	/**
	 * Read the contents of a table.
	 *
	 * @param td the table definition
	 * @return the table contents
	 */
	final synchronized private native CcnResponseBuffer readTableJNI(CcnTableDef td);

	/**
	 * Write to a table.
	 *
	 * @param td the table definition
	 * @param data the data to write to the table
	 * @return the response
	 */
	final synchronized private native CcnResponseBuffer writeTableJNI(CcnTableDef td, byte[] data);

	/**
	 * Read a variable.
	 *
	 * @param vd the variable definition
	 * @return the response
	 */
	final synchronized private native CcnResponseBuffer readVariableJNI(CcnVariableDef vd);

	/**
	 * Write a variable.
	 *
	 * @param vd the variable definition
	 * @param theValue the value to write
	 * @return the response buffer
	 */
	final synchronized private native CcnResponseBuffer writeVariableJNI(CcnVariableDef vd, float theValue);

	/**
	 * Auto a variable.
	 *
	 * @param vd the variable definition
	 * @return the response
	 */
	final synchronized private native CcnResponseBuffer autoVariableJNI(CcnVariableDef vd);

	/**
	 * Read the contents of an object.
	 *
	 * @param od the object definition
	 * @return the response
	 */
	final synchronized private native CcnResponseBuffer readObjectDataJNI(CcnObjectDef od);

	/**
	 * Send a byte array back.
	 *
	 * @param bytes byte array to be sent back
	 * @return the response
	 */
	final synchronized private native CcnResponseBuffer sendByteArrayJNI(byte[] bytes);

	/**
	 * Turn low level CCN-shell debugging on or off.
	 *
	 * @param	flag	turn debug on if true, off if false.
	 */
	final synchronized private native void setLowLevelDebugJNI(boolean flag, int theFlags);

	/**
	 * Allows non-standard parameters to be set in the driver.
	 * Caution recommended!
	 *
	 */
	final synchronized private native int changeExtendedParamsJNI(boolean doRepeater, boolean doMultiplex,
		short timeout, byte extraPackets, byte controlLoopDelay,
		int rcvBuffSize);

	/**
	 * Close the driver. The comm port is closed.
	 *
	 */
	final synchronized private native void closeDriverJNI();

	//----------------------------------------------------------------------------
	// Utility methods
	//----------------------------------------------------------------------------

	/**
	 * Pull an int in the given base out of the command line
	 *
	 */
	private static final int getCommandLineInt(String args[], int base, int index, int defaultValue) {
		int returnValue = defaultValue;
		try {
			// Catching Throwable covers both an index past the end of args and text that does not
			// parse. Either case yields defaultValue.
			returnValue = Integer.parseInt(args[index],base);
		}
		catch (Throwable t) {
			returnValue = defaultValue;
		}
		return returnValue;
	}

	/**
	 * Pull an int out of the command line
	 *
	 */
	private static final int getIntParameter(String args[],
		String parameterName, int base, int defaultValue) {
		int returnValue = defaultValue;
		try {
			// The loop does not stop at the first match, so the last occurrence of the label wins.
			// If a label is the final argument with no value, args[i+1] throws and the default is
			// used, even when an earlier occurrence parsed. For example "base 16 base" gives 10.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase(parameterName)) {
					returnValue = Integer.parseInt(args[i+1],base);
				}
			}
		}
		catch (Throwable t) {
			returnValue = defaultValue;
		}
		return returnValue;
	}

	/**
	 * Pull a boolean out of the command line
	 *
	 */
	private static final boolean getBooleanParameter(String args[],
		String parameterName, boolean defaultValue) {
		boolean returnValue = defaultValue;
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase(parameterName)) {
					// A value other than true, on or active gives false, not the default. Only a
					// missing value falls back to the default.
					returnValue = (args[i+1].equalsIgnoreCase("true") ||
						args[i+1].equalsIgnoreCase("on") ||
						args[i+1].equalsIgnoreCase("active") );
				}
			}
		}
		catch (Throwable t) {
			returnValue = defaultValue;
		}
		return returnValue;
	}

	/**
	 * Add a string of parameters to the output in readable form
	 *
	 */
	private static final void printParameterList() {
		String outString = "";
		outString = outString + " Type 1 or more string labels followed by a value on the command line to provide ";
		outString = outString + "parameters to this program.\n\n";
		outString = outString + "           Expected               \n";
		outString = outString + "           Value                  \n";
		outString = outString + " Label     Type       Description \n";
		outString = outString + " =====     =====      =========== \n";
		outString = outString + " baudRate  int        supplies the comm baudrate, if not given default = " + DEFAULT_BAUD_RATE + "\n";
		outString = outString + " rxAddr    int        supplies the address of this host, if not given default = " + DEFAULT_RX_ADDR + "\n";
		outString = outString + " rxBus     int        supplies the bus of this host, if not given default = " + DEFAULT_RX_BUS + "\n";
		outString = outString + " timeout   int        supplies the response timeout, if not given default = " + DEFAULT_TIMEOUT + "\n";
		outString = outString + " debug     boolean    supplies the debug mode, 'true' or 'false', if not given default = " + DEFAULT_DEBUG_MODE + "\n";
		outString = outString + " base      int        supplies the base for all the int values provided, if not given default = " + DEFAULT_BASE + "\n";
		System.out.println(outString);
	}

	/**
	 * Add a string of commands to the output in readable format
	 *
	 */
	private static final void printCommandList() {
		String outString = "";
		outString = outString + "Type a label, a comma, and then some ints separated by commas\n";
		outString = outString + " Type this                  Then Add These Ints \n";
		outString = outString + " Label      to do this      Separated by Commas \n";
		outString = outString + " =========  ==========      =================== \n";
		outString = outString + " rt         read table      " +
			"table address, table bus, table type, table instance, table block, block size, pid\n";
		outString = outString + " f          find devices    address lo, address high, bus lo, bus high\n";
		outString = outString + " l          last command    N/A\n";
		outString = outString + " q          quit            N/A\n";
		outString = outString + " c          print commands  N/A\n";
		System.out.println(outString);
	}

	//----------------------------------------------------------------------------
	// Main: for testing the Win32CcnDriver
	//----------------------------------------------------------------------------

	/**
	 * Test harness
	 *
	 */
	public static void main(String[] args) {
		byte[] lastCommand = null;
		byte[] command = null;
		String commandLabel = null;

		// The native library must be loaded before the first native call; otherwise that call
		// throws UnsatisfiedLinkError.
		System.loadLibrary("ccn");
		Win32CcnDriver theDriver = new Win32CcnDriver();

		// see if we need to supply the user with a parameter list
		try {
			// With no arguments, args[0] throws. The empty catch swallows it and the defaults are
			// used.
			if (args[0].equalsIgnoreCase("h") ||
				args[0].equalsIgnoreCase("help") ||
				args[0].equalsIgnoreCase("?")) {
				System.out.println("Usage Win32CcnDriver { <label> <int> { <label> <int> { ... } } }");
				System.out.println(" ( in other words, type the program name and then optionally type a label followed by a number, then optionally another");
				System.out.println("   label followed by a number, for as many parameters as you wish to supply.)\n");
				printParameterList();
				return;
			}
		}
		catch (Exception e) {}

		// look to see if the user gave us any parameters
		int base = getIntParameter(args,"base",10,DEFAULT_BASE);
		// base itself is always read in base 10, and it governs only the ints that follow on the
		// command line.
		long baudRate = getIntParameter(args,"baudRate",base,DEFAULT_BAUD_RATE);
		// The cast keeps the low 8 bits, so the default 239 is held and printed as -17.
		byte rxAddr = (byte)getIntParameter(args,"rxAddr",base,DEFAULT_RX_ADDR);
		byte rxBus = (byte)getIntParameter(args,"rxBus",base,DEFAULT_RX_BUS);
		// Values above 32767 wrap when cast to short. The default 7000 fits.
		short timeOut = (short)getIntParameter(args,"timeout",base,DEFAULT_TIMEOUT);
		debugMode = getBooleanParameter(args,"debug",DEFAULT_DEBUG_MODE);

		// output the parameter values
		System.out.println("debugMode = " + debugMode);
		if (debugMode) {
			System.out.println("base = " + base);
			System.out.println("baudRate = " + baudRate);
			System.out.println("rxAddr = " + rxAddr);
			System.out.println("rxBus = " + rxBus);
			System.out.println("timeOut = " + timeOut);
			System.out.println("debugMode = " + debugMode);
		}

		try {
			// open the comm port
			theDriver.openDriverComm(
				new CcnCommProps("COM1:",baudRate,
				rxAddr,rxBus,timeOut,
				false,false));

			// have the user start pounding the driver
			System.out.println("Enter command (type C for a list of commands)");
			// System.in.read fills at most 10000 bytes in one call. The unused tail stays zero and
			// becomes part of the string.
			lastCommand = new byte[10000];
			command = new byte[10000];
			// The return value of this first read is not checked. At end of input the buffer stays
			// zero bytes and the label trims to "". The loop then reads again, gets -1 and exits.
			System.in.read(command);
			commandLabel = getToken(command,1).trim();
			// The comparison ignores case, so both q and Q end the loop.
			while (!(commandLabel.equalsIgnoreCase("Q"))) {

				// read table
				if (commandLabel.equalsIgnoreCase("rt")) {
					// extract the params
					int txAddr = parseCommandInt(command,DEFAULT_TX_ADDR,2);
					// Tokens 2 to 8 follow the label. A token that is missing or not a number
					// takes the default.
					int txBus = parseCommandInt(command,DEFAULT_TX_BUS,3);
					int tableType = parseCommandInt(command,DEFAULT_RT_TYPE,4);
					int tableInst = parseCommandInt(command,DEFAULT_RT_INST,5);
					int tableBlock = parseCommandInt(command,DEFAULT_RT_BLOCK,6);
					int blockSize = parseCommandInt(command,DEFAULT_RT_BSIZE,7);
					int pid = parseCommandInt(command,DEFAULT_RT_PID,8);

					// do the job
					if (debugMode) {
						System.out.println("Read table command received, reading table address " +
							txAddr + ", table bus " + txBus + ", table type " + tableType +
							", table instance " + tableInst + ", table block " + tableBlock +
							", table block size " + blockSize + ", table pid " + pid + "...");
					}
					sendSampleReadTableRequest(theDriver,
						txAddr,txBus,tableType,tableInst,tableBlock,blockSize,pid);
				}

				// find devices
				else if (commandLabel.equalsIgnoreCase("f")) {
					// extract the params
					int loTxAddr = parseCommandInt(command,0,2);
					// By default the scan covers addresses 0 to 200 on bus 0 only.
					int hiTxAddr = parseCommandInt(command,200,3);
					int loTxBus = parseCommandInt(command,0,4);
					int hiTxBus = parseCommandInt(command,0,5);

					// do the job
					if (debugMode) {
						System.out.println("Find devices command received, finding tables in range:" +
							"[ lo address " + loTxAddr + ", hi address " + hiTxAddr + "]" +
							"[ lo bus " + loTxBus + ", hi bus " + hiTxBus + "]...");
					}
					// The bus range is passed before the address range, which is the reverse of
					// the token order typed by the user.
					findOnlineDevices(theDriver,loTxBus,hiTxBus,loTxAddr,hiTxAddr);
				}

				// repeat last command
				else if (commandLabel.equalsIgnoreCase("l")) {
					if (debugMode) {
						System.out.println("Received command to execute last command.");
					}
					command = lastCommand;
					commandLabel = getToken(command,1).trim();
					// continue skips the lastCommand assignment below, so lastCommand never holds
					// an "l" command and repeating cannot loop on itself. A repeated command is
					// dispatched again without reading new input.
					continue;
				}

				// print out the command list
				else if (commandLabel.equalsIgnoreCase("c")) {
					printCommandList();
				}

				// swap the commands so that the current command becomes the previous command
				lastCommand = command;

				// get a new command
				System.out.println("Enter command (type C for a list of commands)");
				// A new buffer is needed because lastCommand now refers to the previous array.
				// Reading into that array would overwrite the remembered command.
				command = new byte[10000];
				// read returns -1 at end of input. Leaving the loop here still runs the finally
				// block, which closes the port.
				if (System.in.read(command) < 0) break;
				commandLabel = getToken(command,1).trim();
			}
		}
		catch (Exception e) {
			System.out.println("Caught exception " + e);
			e.printStackTrace();
		}
		finally {
			// The check is needed because closeDriver throws when no port is open, for example
			// after openDriverComm failed.
			if (theDriver.commOpened) theDriver.closeDriver();
			System.out.println("Have a good day!");
		}

	}

	//----------------------------------------------------------------------------
	// More utility methods
	//----------------------------------------------------------------------------

	/**
	 * Pass in a byte buffer and return the specified token
	 * if it is available. Separate tokens are expected
	 * to be separated by a comma or more than one comma
	 * in a row. Note that the first token has no comma
	 * before it - token index numbers begin with 1.
	 *
	 */
	private static final String getToken(byte[] in, int tokenNumber) {
		// The bytes are decoded with the platform default charset.
		String inString = new String(in);

		// sanity check
		if (tokenNumber < 1)
			return "";

		// let's see if it is there or not
		String aToken = null;
		// StringTokenizer merges consecutive commas and drops empty fields, so "rt,,5" gives "5"
		// as token 2. A skipped field shifts every later value one place left.
		StringTokenizer sTok = new StringTokenizer(inString,",");
		int numTokens = sTok.countTokens();
		int tokenCount = 0;

		// Returning "" for a missing token makes parseCommandInt fail to parse and fall back to
		// its default.
		if (numTokens < tokenNumber) {
			return "";
		} else {
			for (;sTok.hasMoreTokens();) {
				aToken = sTok.nextToken();
				tokenCount++;
				if (tokenCount == tokenNumber)
					break;
			}
			return (aToken);
		}
	}

	/**
	 * Pass in a byte buffer and return a specified int
	 * if it is available - if not return the default
	 * value. Note that it uses getToken to do this,
	 * so see the comments for getToken regarding comma
	 * separating that occurs. Tokens are base 10.
	 * Note that the token indexes start at 1 here, although
	 * the first token in the buffer has no comma before it.
	 *
	 */
	private static final int parseCommandInt(byte[] in, int defaultValue, int tokenNumber) {
		int returnedInt;
		try {
			// The token may carry spaces, the newline, and the zero bytes that fill the rest of
			// the 10000-byte buffer, so it is trimmed before parsing. Parsing is always base 10,
			// whatever base was given on the command line.
			returnedInt = Integer.parseInt(getToken(in,tokenNumber).trim());
		}
		catch (Exception e) {
			returnedInt = defaultValue;
		}
		return returnedInt;
	}

	/**
	 *  Find online devices
	 *
	 */
	static private final void findOnlineDevices(Win32CcnDriver theDriver,
		int loTxBus, int hiTxBus, int loTxAddr, int hiTxAddr) {
		String onlineDeviceList = "";
		String outString = "==============================\n";
		outString = outString + "Online Devices\n";
		outString = outString + "------------\n";
		// Bus is the outer loop and address the inner, with both bounds inclusive. Each pair costs
		// one read-table request, so the defaults 0..200 on bus 0 send 201 requests. If lo is
		// greater than hi, nothing is sent.
		for (int i = loTxBus; i <= hiTxBus; i++) {
			for (int j = loTxAddr; j <= hiTxAddr; j++) {
				if (sendSampleReadTableRequest(theDriver,j,i,
					DEFAULT_RT_TYPE,DEFAULT_RT_INST,DEFAULT_RT_BLOCK,DEFAULT_RT_BSIZE,DEFAULT_RT_PID) == true) {
					onlineDeviceList = onlineDeviceList + "Ccn Device(" + j + "," + i + ") is online.     ";
					// The line break depends on the address parity, not on how many devices were
					// printed. A break follows each even address, so a run of consecutive online
					// addresses prints two per line.
					if (((j % 2) == 0)) {
						onlineDeviceList = onlineDeviceList + "\n";
					}
				}
			}
		}
        // When nothing answered, the whole header is replaced rather than appended to.
        if (onlineDeviceList.length() == 0) {
            outString = "There are no devices online in the specified ranges.";
		} else {
            outString = outString + onlineDeviceList;
		}
		
		System.out.println(outString);
	}

	/**
	 * Reads a sample table with the given settings
	 *
	 */
	static private final boolean sendSampleReadTableRequest(Win32CcnDriver theDriver,
		int txAddr, int txBus, int tableType, int tableInst, int tableBlock,
		int blockSize, int pid) {
		// Every int argument is cast to byte, except the table type, which is cast to short. The
		// cast keeps the low 8 bits, so address 200 is sent as -56 and 256 as 0.
		if (debugMode) {
			System.out.println("Entered method sendSampleReadTableRequest, " +
				"address = " + txAddr + ", bus = " + txBus + ", type = " + tableType +
				", inst = " + tableInst + ", block = " + tableBlock + ", bsize = " + blockSize +
				", pid = " + pid);
		}
		// read table
		CcnResponseBuffer readResp =
			theDriver.readTable(new CcnTableDef(
				(byte)txAddr,(byte)txBus,null,(short)tableType,(byte)tableInst,
				(byte)tableBlock,(byte)blockSize,(byte)pid));
		// Any non-null response counts as an online device. The request status is printed but
		// never checked.
		if (readResp == null) {
			System.out.println(">>No response!");
			return false;
		} else {
			System.out.println(">>Response received!");
			System.out.println(">>Response status  = " + readResp.getRequestStatus());
			System.out.println(">>Response command = " + readResp.getResponseCommand());
			System.out.println(">>Response data    = " + new String(readResp.getResponseData()));
			System.out.println(">>Response length  = " + readResp.getResponseDataLength());
			return true;
		}
	}

}
