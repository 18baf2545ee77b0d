/*
 * Checks the VxWorks drivers end to end in child JVMs, and also Win32 drivers that can run there
 * without their Windows libraries. Each test writes a drivers.properties into a fresh TestHome,
 * starts Nre on VxWorksPlatform with a nested main, and checks that each expected fragment appears
 * in the output. Main gets each driver through Nre or the platform, runs it, and prints one tagged
 * line per result. Listener callbacks go through got() into the shared static events vector.
 * await() then takes the first pending event with a given prefix, so a callback may arrive before
 * or after the call that waits for it. thread() finds a live thread by name, which shows whether a
 * driver started or stopped its worker thread.
 */
package tridium.nre;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.junit.Test;

import tridium.nre.drivers.CcnCommProps;
import tridium.nre.drivers.CcnDriver;
import tridium.nre.drivers.CcnTableDef;
import tridium.nre.drivers.CcnUnsolMsgListener;
import tridium.nre.drivers.CcnUnsolicitedMsg;
import tridium.nre.drivers.CcnVariableDef;
import tridium.nre.drivers.DeviceNetDriver;
import tridium.nre.drivers.DialUpDriver;
import tridium.nre.drivers.EibSerialDriver;
import tridium.nre.drivers.EthernetDriver;
import tridium.nre.drivers.EthernetListener;
import tridium.nre.drivers.LonDriver;
import tridium.nre.drivers.MstpDriver;
import tridium.nre.drivers.MstpListener;
import tridium.nre.drivers.NdioDriver;
import tridium.nre.drivers.PowerDriver;
import tridium.nre.drivers.PowerListener;
import tridium.nre.drivers.SysMonDriver;
import tridium.nre.drivers.WatchdogDriver;
import tridium.nre.win32.power.Win32PowerDriver;
import tridium.nre.win32.sysmon.Win32SysMonDriver;
import tridium.nre.win32.sysmon.Win32SysMonDriver2;
import tridium.nre.win32.sysmon.Win32SysMonDriverNu;

/**
 * VxWorksDriversTest starts Nre with VxWorksPlatform on the
 * stand-in driver library and runs every VxWorks driver, got
 * through Nre from the home's drivers.properties, to its result;
 * then the EIB and ethernet driver mains.  It also runs there the
 * Win32 drivers that need no Windows library: the UPS driver on a
 * stand-in serial port, and sysmon drivers without their kernel
 * driver.
 */
public class VxWorksDriversTest
{
  /**
   * comm.driver is left out on purpose, so that Nre.comm() fails in Main; power polling is
   * switched on with debug output.
   */
  static final String DRIVERS =
    "driver.ccn=tridium.nre.vxworks.ccn.VxWorksCcnDriver\n" +
    "driver.comm=tridium.nre.drivers.TCommDriver\n" +
    "driver.devicenet=tridium.nre.vxworks.devicenet.VxWorksDeviceNetDriver\n" +
    "driver.dialup=tridium.nre.vxworks.dialup.VxWorksDialUpDriver\n" +
    "driver.eibSerial=tridium.nre.vxworks.eibSerial.VxWorksEibSerialDriver\n" +
    "driver.ethernet=tridium.nre.vxworks.ethernet.VxWorksEthernetDriver\n" +
    "driver.lon=tridium.nre.vxworks.lon.VxWorksLonDriver\n" +
    "driver.mstp=tridium.nre.vxworks.mstp.VxWorksMstpDriver\n" +
    "driver.ndio=tridium.nre.vxworks.ndio.VxWorksNdioDriver\n" +
    "driver.power=tridium.nre.vxworks.power.VxWorksPowerDriver\n" +
    "driver.watchdog=tridium.nre.vxworks.watchdog.VxWorksWatchdogDriver\n" +
    "power.enabled=true\npower.pollRate=1\npower.debug=true\n";

  @Test
  public void driversRunOnTheVxWorksPlatform() throws Exception
  {
    TestHome home = new TestHome();
    home.write("nre/lib/drivers.properties", DRIVERS);
    // home() ends in "/", and the newline in the expected line makes the match exact.
    String out = home.start("tridium.nre.vxworks.VxWorksPlatform", "tridium.nre.VxWorksDriversTest$Main").out;
    String[] expect =
    {
      "home=" + home.home() + "\n", "vxWorks=true", "digest=16", "err goes to the console",
      "driver stand-in: reboot asked for", "driver stand-in: shutdown asked for", "driver stand-in: clock left alone",
      "ccnCOM9 receiver=null", "ccn=[stat=00,cmd=0x06,dataLen=3,dataHex = {01 02 03 }]", "ccnUnsol=010203",
      "ccnRead=[stat=00,cmd=0x06,dataLen=4,dataHex = {41 ac 00 00 }] [stat=00,cmd=0x06,dataLen=3,dataHex = {07 08 09 }]",
      "ethernet=0a0b0c", "mstp=src 5 data 1122 der true", "mstpAddress=5", "mstpClosed=true",
      "ndio=1234", "watchdog=0", "driver stand-in: watchdog 0 started, 30 s", "driver stand-in: watchdog 0 deleted",
      "lon=1 null 1234", "dialup=true 1 true 19200 false 0", "eib=0 3 0a0b0c", "devicenet=5a",
      ">>> PowerDriver: testing battery...passed =true", ">>> PowerDriver: power OK",
      "commNoDriver=tridium.nre.DriverException", "Missing driver property comm.driver",
      "VxWorksEibSerialDriver handle: 1", "VxWorksEibSerialDriver read 11", "Packet sent",
      "ethernetMain=ffffffffffff020000000001"
    };
    for(int i=0; i<expect.length; ++i)
      assertTrue(expect[i], out.indexOf(expect[i]) >= 0);
    // Polling runs and reports power OK, but none of the listener's power callbacks may be called.
    assertTrue(out.indexOf("power callback") < 0);
  }

  @Test
  public void win32DriversRunOnTheVxWorksPlatform() throws Exception
  {
    TestHome home = new TestHome();
    // This test adds comm.driver so the UPS driver can reach COM1, sets power.pollRate to 0 and
    // enables sysmon.
    home.write("nre/lib/drivers.properties", DRIVERS +
      "comm.driver=tridium.nre.vxworks.comm.VxWorksCommDriver\npower.pollRate=0\nsysmon.enabled=true\n");
    String out = home.start("tridium.nre.vxworks.VxWorksPlatform", "tridium.nre.VxWorksDriversTest$Win32Main").out;
    // Three nulls mean that none of the three sysmon drivers started a polling thread.
    String[] expect = { "upsLoss=Lost communications with UPS", "upsOwner=powerDriver", "sysmon=null null null" };
    for(int i=0; i<expect.length; ++i)
      assertTrue(expect[i], out.indexOf(expect[i]) >= 0);
  }

////////////////////////////////////////////////////////////////
// Main run under Nre
////////////////////////////////////////////////////////////////

  public static class Main
    implements CcnUnsolMsgListener, EthernetListener, MstpListener, PowerListener
  {
    public static void main(String[] args) throws Exception
    {
      Main m = new Main();
      Platform p = Nre.platform();

      // platform services
      System.out.println("home=" + p.home());
      System.out.println("vxWorks=" + p.isVxWorks());
      // A digest of "abc" has to be 16 bytes long.
      System.out.println("digest=" + p.digest("abc".getBytes()).length);
      // stderr ends up in the same output file, because the child's error stream is merged into
      // stdout.
      System.err.println("err goes to the console");
      // The expected lines show that reboot, shutdown and setting the clock are only reported by
      // the driver library in this run, so the child keeps going.
      p.reboot();
      p.shutdown();
      p.setSystemTime(0);

      PowerDriver power = p.power();
      power.addListener(m);
      power.startPolling();

      CcnDriver ccn = p.ccn();
      ccn.registerUnsolMsgListener(m);
      // Opening COM9 fails with a RuntimeException, and the failed open must leave no "ccnUnRcv"
      // receiver thread running.
      try { ccn.openDriverComm(new CcnCommProps("COM9", 9600, (byte)1, (byte)0, (short)500, false, false)); }
      catch(RuntimeException e) { System.out.println("ccnCOM9 receiver=" + thread("ccnUnRcv")); }
      ccn.openDriverComm(new CcnCommProps("COM2", 9600, (byte)1, (byte)0, (short)500, false, false));
      System.out.println("ccn=" + ccn.sendByteArray(new byte[] { 1, 2, 3 }));
      CcnVariableDef var = new CcnVariableDef((byte)1, (byte)0, "SPT".getBytes(), (short)0, (byte)0, (byte)0);
      // The value read back is 41 ac 00 00, the big-endian IEEE 754 bits of 21.5f, so the write
      // and the read agree on the float encoding.
      ccn.writeVariable(var, 21.5f);
      CcnTableDef table = new CcnTableDef((byte)1, (byte)0, "TBL".getBytes(), (short)0, (byte)0, (byte)2, (byte)3, (byte)0);
      ccn.writeTable(table, new byte[] { 7, 8, 9 });
      System.out.println("ccnRead=" + ccn.readVariable(var) + " " + ccn.readTable(table));
      // The unsolicited listener has to see 010203, the same bytes as the earlier send.
      System.out.println("ccnUnsol=" + await("ccn "));

      EthernetDriver eth = (EthernetDriver)Nre.driver("ethernet");
      eth.addListener(m);
      // The listener is added before opening, so the packet that comes back (0a0b0c) is delivered
      // to it.
      eth.doOpen();
      eth.sendPacket(new byte[] { 10, 11, 12 });
      System.out.println("ethernet=" + await("eth "));

      MstpDriver mstp = (MstpDriver)Nre.driver("mstp");
      // The returned handle is used for every later call; the frame comes back with source 5,
      // which is also what getAddress reports.
      int h = mstp.doOpen("COM3", 38400, 127, 1, 5, 0, m);
      mstp.sendFrame(h, (byte)6, new byte[] { 0x11, 0x22 }, true);
      System.out.println("mstp=" + await("mstp "));
      System.out.println("mstpAddress=" + mstp.getAddress(h));
      // The receiver thread, named "mstp" plus the handle, is taken before closing, so the check
      // can confirm that doClose ends it within 5 s.
      Thread rcv = thread("mstp" + h);
      mstp.doClose(h);
      rcv.join(5000);
      System.out.println("mstpClosed=" + !rcv.isAlive());

      NdioDriver ndio = (NdioDriver)Nre.driver("ndio");
      // A value written at one channel address must read back unchanged from the same address.
      ndio.writeValue(2, 3, 0, 1234);
      System.out.println("ndio=" + ndio.readValue(2, 3, 0));

      WatchdogDriver dog = p.watchdog();
      // The first watchdog id is expected to be 0; the driver library logs its start with 30 s and
      // its deletion.
      int id = dog.create();
      dog.start(id, 30);
      dog.reset(id, 30);
      dog.delete(id);
      System.out.println("watchdog=" + id);

      LonDriver lon = (LonDriver)Nre.driver("lon");
      h = lon.open("lon1");
      // A read before anything has been written returns null; after the write, the same two bytes
      // come back.
      byte[] none = lon.read(h);
      lon.write(h, new byte[] { 0x12, 0x34 });
      System.out.println("lon=" + h + " " + none + " " + hex(lon.read(h), 2));

      DialUpDriver dial = (DialUpDriver)Nre.driver("dialup");
      // While connected, the state is expected to be 1 with 19200 baud; after disconnect, it is
      // false and 0.
      boolean ok = dial.connect("5551234", "user", "19200");
      String s = ok + " " + dial.getCurrentState() + " " + dial.isConnectedNumber("5551234") + " " + dial.getConnectedBaudRate();
      dial.disconnect();
      System.out.println("dialup=" + s + " " + dial.isConnected() + " " + dial.getCurrentState());

      EibSerialDriver eib = (EibSerialDriver)Nre.driver("eibSerial");
      h = eib.open("COM1");
      eib.write(h, new byte[] { 10, 11, 12 }, 3);
      byte[] b = new byte[32];
      // The 3 bytes written come back on read, and the handle is expected to be 0.
      int n = eib.read(h, b, b.length);
      System.out.println("eib=" + h + " " + n + " " + hex(b, n));

      DeviceNetDriver dn = (DeviceNetDriver)Nre.driver("devicenet");
      // A byte written to the output module reads back from the input module.
      dn.omronDRT1_OD08write((byte)0x5a);
      System.out.println("devicenet=" + hex(new byte[] { dn.omronDRT1_ID08read() }, 1));

      // no comm.driver in drivers.properties
      try { Nre.comm(); }
      catch(Exception e) { System.out.println("commNoDriver=" + e.getClass().getName()); }

      // the driver mains
      tridium.nre.vxworks.eibSerial.VxWorksEibSerialDriver.main(new String[0]);
      // The ethernet main runs on a daemon thread so that it cannot keep the JVM alive if it does
      // not return. Its packet begins with six ff bytes, the broadcast destination.
      Thread t = new Thread()
      {
        public void run()
        {
          try { tridium.nre.vxworks.ethernet.VxWorksEthernetDriver.main(new String[0]); }
          catch(Exception e) { e.printStackTrace(); }
        }
      };
      t.setDaemon(true);
      t.start();
      System.out.println("ethernetMain=" + await("eth "));

      // With power.pollRate at 1, this pause leaves time for at least one power poll before exit.
      Thread.sleep(1500);  // a power poll
      System.exit(0);
    }

    /**
     * Each callback records its data under a prefix that an await call matches; hex shows at most
     * the first 12 bytes of an ethernet packet.
     */
    public void unsolicitedMessageReceived(CcnUnsolicitedMsg msg) { got("ccn " + hex(msg.getDataCopy(), 3)); }
    public void receivePacket(byte[] packet) { got("eth " + hex(packet, Math.min(12, packet.length))); }
    public void receiveFrame(byte src, byte[] data, boolean der) { got("mstp src " + src + " data " + hex(data, data.length) + " der " + der); }
    /**
     * The power callbacks are recorded only so that the first test can check that none of them was
     * called.
     */
    public void powerLost() { got("power callback lost"); }
    public void powerLostShutdown() { got("power callback shutdown"); }
    public void powerRestored() { got("power callback restored"); }
    public void batteryFailed() { got("power callback battery failed"); }
    public void batteryPassed() { got("power callback battery passed"); }
    public void upsCommLoss(String s) { got("power callback ups loss"); }
    public void upsCommRestore(String s) { got("power callback ups restore"); }
  }

  /**
   * Reuses Main's listener methods and overrides only upsCommLoss, so that the loss message is
   * recorded.
   */
  public static class Win32Main extends Main
  {
    public static void main(String[] args) throws Exception
    {
      // the UPS driver reports the port it cannot open and takes it once freed
      CommPortIdentifier id = Nre.comm().getPortIdentifier("COM1");
      // Holding COM1 as "test" keeps the UPS driver from opening it; within 3 s it has to report
      // "Lost communications with UPS".
      SerialPort held = (SerialPort)id.open("test", 100);
      Win32PowerDriver ups = new Win32PowerDriver();
      ups.load();
      ups.addListener(new Win32Main());
      ups.startPolling();
      Thread.sleep(3000);
      System.out.println("upsLoss=" + await("ups loss "));
      held.close();
      // Polls for up to 5 s (50 × 100 ms) until the UPS driver takes the freed port as
      // "powerDriver".
      for(int i=0; i<50 && id.getCurrentOwner() == null; ++i) Thread.sleep(100);
      System.out.println("upsOwner=" + id.getCurrentOwner());

      // a sysmon driver whose kernel driver does not open does not poll
      SysMonDriver[] sysmon =
      {
        new Win32SysMonDriver()
        {
          // Skipping the native library and returning 1 from driverOpenCode makes the kernel
          // driver fail to open, so load and startPolling must start no thread.
          protected void loadLibrary(String name) {}
          public int driverOpenCode() { return 1; }
        },
        new Win32SysMonDriver2()
        {
          protected void loadLibrary(String name) {}
          public int driverOpenCode() { return 1; }
        },
        new Win32SysMonDriverNu()
        {
          protected void loadLibrary(String name) {}
          public int driverOpenCode() { return 1; }
        }
      };
      for(int i=0; i<sysmon.length; ++i) { sysmon[i].load(); sysmon[i].startPolling(); }
      // Each name is the polling thread one of the drivers would start; null means it never
      // started.
      System.out.println("sysmon=" + thread("SysMonDriver") + " " + thread("Sysmon2") + " " + thread("SysmonNu"));
      System.exit(0);
    }

    public void upsCommLoss(String s) { got("ups loss " + s); }
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  static Vector events = new Vector();

  /**
   * Prints the event, then adds it and wakes waiters under the vector's lock.
   */
  static void got(String s)
  {
    System.out.println(s);
    synchronized(events) { events.addElement(s); events.notifyAll(); }
  }

  /** The rest of the next event with the prefix (5 s at most). */
  static String await(String prefix) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 5000;
    synchronized(events)
    {
      while(true)
      {
        // Pending events are scanned oldest first; only the matching one is removed, and the
        // others stay for later await calls.
        for(int i=0; i<events.size(); ++i)
        {
          String s = (String)events.elementAt(i);
          if (s.startsWith(prefix)) { events.removeElementAt(i); return s.substring(prefix.length()); }
        }
        long left = end - System.currentTimeMillis();
        // On timeout it returns "nothing", so the expected line fails with a readable value.
        if (left <= 0) return "nothing";
        // Waits only for the time left before the deadline, then scans again.
        events.wait(left);
      }
    }
  }

  static Thread thread(String name)
  {
    // The 8 extra slots leave room for threads that start after activeCount, because enumerate
    // drops whatever does not fit.
    Thread[] a = new Thread[Thread.activeCount() + 8];
    int n = Thread.enumerate(a);
    for(int i=0; i<n; ++i) if (a[i].getName().equals(name)) return a[i];
    return null;
  }

  static String hex(byte[] b, int n)
  {
    StringBuffer s = new StringBuffer();
    // OR-ing with 0x100 always gives three hex digits, and dropping the first keeps a leading
    // zero: 0x0a becomes "10a", then "0a".
    for(int i=0; i<n; ++i) s.append(Integer.toHexString(0x100 | (b[i] & 0xff)).substring(1));
    return s.toString();
  }
}
