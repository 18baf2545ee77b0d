package tridium.nre;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import tridium.nre.drivers.CcnCommProps;
import tridium.nre.drivers.CcnDriver;
import tridium.nre.drivers.CcnTableDef;
import tridium.nre.drivers.CcnUnsolMsgListener;
import tridium.nre.drivers.CcnUnsolicitedMsg;
import tridium.nre.drivers.CcnVariableDef;
import tridium.nre.drivers.EthernetDriver;
import tridium.nre.drivers.EthernetListener;
import tridium.nre.drivers.LonDriver;
import tridium.nre.drivers.NdioDriver;
import tridium.nre.drivers.WatchdogDriver;
import tridium.nre.qnx.ethernet.QnxEthernetDriver;

/**
 * A main class run under Nre with QnxPlatform: gets the ccn,
 * ethernet, ndio, watchdog and lon drivers through Nre, drives
 * each to its result and prints what comes back.
 */
public class QnxDriversMain
  implements CcnUnsolMsgListener, EthernetListener
{
  public static void main(String[] args) throws Exception
  {
    Platform p = Nre.platform();
    System.out.println("home=" + p.home().equals(System.getProperty("niagara.home")));
    try { new QnxDriversMain().run(p); }
    catch(Throwable e) { e.printStackTrace(); }
    System.exit(0);
  }

  void run(Platform p) throws Exception
  {
    // ccn: COM9 (no such port) does not open; a variable and a table
    // block read back what was written, another variable reads zeros;
    // a sent byte array comes back unsolicited
    CcnDriver ccn = p.ccn();
    ccn.registerUnsolMsgListener(this);
    try { ccn.openDriverComm(new CcnCommProps("COM9", 9600, (byte)0, (byte)0, (short)1000, false, false)); }
    catch(RuntimeException e) { System.out.println("ccn COM9 receiver ended=" + ended("ccnUnRcv")); }
    ccn.openDriverComm(new CcnCommProps("COM1", 9600, (byte)0, (byte)0, (short)1000, false, false));
    CcnVariableDef spt = new CcnVariableDef((byte)1, (byte)0, "SPT".getBytes(), (short)0, (byte)0, (byte)0);
    ccn.writeVariable(spt, 21.5f);
    System.out.println("ccn read=" + ccn.readVariable(spt));
    System.out.println("ccn other=" + ccn.readVariable(new CcnVariableDef((byte)1, (byte)0, "SPT".getBytes(), (short)1, (byte)0, (byte)0)));
    CcnTableDef table = new CcnTableDef((byte)1, (byte)0, "TBL".getBytes(), (short)0, (byte)0, (byte)2, (byte)3, (byte)0);
    ccn.writeTable(table, new byte[] { 7, 8, 9 });
    System.out.println("ccn table=" + ccn.readTable(table));
    ccn.sendByteArray(new byte[] { 1, 0, 2, 0, 0, 0, 0x0b, 'h', 'i' });
    System.out.println("ccn unsolicited=" + await());
    ccn.closeDriver();
    System.out.println("ccn closed=" + ended("ccnUnRcv"));

    // ethernet: a sent frame and the frame of QnxEthernetDriver.main
    EthernetDriver eth = (EthernetDriver)Nre.driver("ethernet");
    eth.addListener(this);
    eth.doOpen();
    byte[] mac = new byte[6];
    eth.getAddress(mac);
    eth.sendPacket(mac);
    System.out.println("ethernet received=" + hex((byte[])await()));
    Thread t = new Thread("ethMain")
    {
      public void run()
      {
        try { QnxEthernetDriver.main(new String[0]); } catch(Exception e) { e.printStackTrace(); }
      }
    };
    t.setDaemon(true);
    t.start();
    System.out.println("ethernet main=" + hex((byte[])await()));
    eth.doClose();
    System.out.println("ethernet closed=" + ended("BVEthDrv"));

    // ndio: what is written is read back
    NdioDriver ndio = (NdioDriver)Nre.driver("ndio");
    ndio.writeUIType(1, 2, 3);
    ndio.writeValue(1, 2, 3, 77);
    ndio.writeConfigCode(1, 5);
    System.out.println("ndio type=" + ndio.readUIType(1, 2) + " value=" + ndio.readValue(1, 2, 3) +
      " count=" + ndio.readUICount(1, 2) + " config=" + ndio.readConfigCode(1));

    // watchdog of the project's station
    p.setProject("demo");
    WatchdogDriver w = p.watchdog();
    int id = w.create();
    w.start(id, 60);
    w.reset(id, 60);
    w.delete(id);
    System.out.println("watchdog id=" + id);

    // lon: "/dev/fd/N" is a file of the home held open as fd N
    File dev = new File(p.home(), "lon.dev");
    RandomAccessFile held = new RandomAccessFile(dev, "rw");
    String name = "fd/" + fd(dev);
    LonDriver lon = (LonDriver)Nre.driver("lon");
    int h = lon.open(name);
    lon.write(h, new byte[] { 5, 6, 7 });
    byte[] got = lon.read(h);
    System.out.println("lon handle=" + h + " again=" + lon.open(name) + " read=" + got[0] + got[1] + got[2] +
      " length=" + got.length + " then=" + lon.read(h));
    held.close();
    for(int i=0; i<2; ++i)
      try { lon.open("nolon"); } catch(Exception e) { System.out.println("lon nolon " + i + "=" + e.getClass().getName()); }
  }

  /** The number of this process's fd open on the file. */
  static String fd(File f) throws Exception
  {
    String[] fds = new File("/proc/self/fd").list();
    for(int i=0; i<fds.length; ++i)
    {
      try
      {
        File link = Files.readSymbolicLink(new File("/proc/self/fd/" + fds[i]).toPath()).toFile();
        if (link.equals(f.getCanonicalFile())) return fds[i];
      }
      catch(Exception e) {}
    }
    throw new Exception("no fd on " + f);
  }

  /** True when the named thread ends within 5s. */
  static boolean ended(String name) throws Exception
  {
    Thread[] all = new Thread[Thread.activeCount() + 8];
    int n = Thread.enumerate(all);
    for(int i=0; i<n; ++i)
      if (all[i].getName().equals(name)) { all[i].join(5000); return !all[i].isAlive(); }
    return true;
  }

  static String hex(byte[] b)
  {
    StringBuffer s = new StringBuffer();
    for(int i=0; i<b.length; ++i) s.append(Integer.toHexString(0x100 | (b[i] & 0xff)).substring(1));
    return s.toString();
  }

  /** The next thing a listener got, or null after 5s. */
  synchronized Object await() throws InterruptedException
  {
    if (got == null) wait(5000);
    Object x = got;
    got = null;
    return x;
  }

  synchronized void got(Object x) { got = x; notifyAll(); }

  public void unsolicitedMessageReceived(CcnUnsolicitedMsg msg)
  {
    got("cmd=" + msg.getCommand() + " src=" + msg.getSrcAddr() + " data=" + new String(msg.getDataCopy()));
  }

  public void receivePacket(byte[] packet) { got(packet); }

  private Object got;
}
