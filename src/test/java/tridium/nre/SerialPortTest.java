/*
 * Runs a serial port check in a child JVM on the VxWorks platform and passes when every expected
 * fragment shows up in that JVM's output. The test method writes drivers.properties into a fresh
 * TestHome, starts Nre with the nested Main and scans what it printed. Main works one port
 * identifier through opening, settings, events, receive timeout and threshold, ownership and
 * closing, printing one tagged line per result. serialEvent and await share the event field under
 * the Main instance's monitor, so await has to be called after the listener is added.
 */
package tridium.nre;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import org.junit.Test;

import tridium.nre.drivers.TCommDriver;

/**
 * SerialPortTest starts Nre with VxWorksPlatform and uses the
 * serial ports through Nre.comm(): list, open, set up, write and
 * read back through the stand-in's loopback, events, receive
 * timeout and threshold, ownership, a close that ends a waiting
 * read, unknown ports.
 */
public class SerialPortTest
{
  @Test
  public void serialPortsThroughTheCommDriver() throws Exception
  {
    TestHome home = new TestHome();
    // driver.comm names the comm driver that Nre.comm() returns, and comm.driver names the port
    // implementation it uses; without comm.driver, Nre.comm() fails with a DriverException, as
    // VxWorksDriversTest shows.
    home.write("nre/lib/drivers.properties",
      "driver.comm=tridium.nre.drivers.TCommDriver\n" +
      "comm.driver=tridium.nre.vxworks.comm.VxWorksCommDriver\n");
    // The nested class is named by its binary name with "$", because Nre loads it by name; start
    // waits for the child to end and gives back its stdout and stderr together.
    String out = home.start("tridium.nre.vxworks.VxWorksPlatform", "tridium.nre.SerialPortTest$Main").out;
    String[] expect =
    {
      "ports=COM1 COM2 COM3 COM4 COM5 COM6 \n", "params=9600 8 1 0 0", "badParams=refused",
      "event=1", "read=hello", "cts=true 3", "dsr=true true", "partial=2 true", "threshold=5 true",
      "owner=test", "second=refused test", "closed=false", "reopen=other", "staleClose=other",
      "waited=third", "closedRead=-1", "COM9=NoSuchPortException"
    };
    // Only presence is checked, not order, and a missing fragment is reported by its own text.
    for(int i=0; i<expect.length; ++i)
      assertTrue(expect[i], out.indexOf(expect[i]) >= 0);
  }

  public static class Main implements SerialPortEventListener
  {
    public static void main(String[] args) throws Exception
    {
      TCommDriver comm = Nre.comm();
      String names = "";
      // Each name is followed by a space, so the expected "COM6 \n" with its newline proves that
      // the list holds exactly those six ports in that order.
      for(Enumeration e = comm.getPortIdentifiers(); e.hasMoreElements(); )
        names += ((CommPortIdentifier)e.nextElement()).getName() + " ";
      System.out.println("ports=" + names);

      CommPortIdentifier id = comm.getPortIdentifier("COM1");
      // The owner name "test" is what getCurrentOwner reports further on; 100 is the open timeout
      // in milliseconds.
      SerialPort p = (SerialPort)id.open("test", 100);
      p.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      p.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
      // With the javax.comm constants this prints "9600 8 1 0 0": DATABITS_8 is 8, STOPBITS_1 is
      // 1, and PARITY_NONE and FLOWCONTROL_NONE are both 0.
      System.out.println("params=" + p.getBaudRate() + " " + p.getDataBits() + " " + p.getStopBits() + " " +
                         p.getParity() + " " + p.getFlowControlMode());
      // 9 is not a valid data bits value, so the driver has to refuse it; otherwise no "badParams"
      // line is printed.
      try { p.setSerialPortParams(9600, 9, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE); }
      catch(UnsupportedCommOperationException e) { System.out.println("badParams=refused"); }

      // data and modem lines come back with their events
      Main m = new Main();
      // Notification has to be switched on for each event kind the test waits for; event types 1
      // and 3 are DATA_AVAILABLE and CTS.
      p.notifyOnDataAvailable(true);
      p.notifyOnCTS(true);
      p.addEventListener(m);
      OutputStream out = p.getOutputStream();
      InputStream in = p.getInputStream();
      out.write("hello".getBytes());
      out.flush();
      System.out.println("event=" + m.await());
      byte[] b = new byte[16];
      // The written "hello" comes back as input, so one read into the 16-byte buffer returns its 5
      // bytes.
      System.out.println("read=" + new String(b, 0, in.read(b)));
      // Raising RTS has to show up as CTS true together with a CTS event; raising DTR has to show
      // up as both DSR and CD true.
      p.setRTS(true);
      System.out.println("cts=" + p.isCTS() + " " + m.await());
      p.setDTR(true);
      System.out.println("dsr=" + p.isDSR() + " " + p.isCD());

      // a read waits for the threshold until the timeout
      p.enableReceiveTimeout(500);
      // With a threshold of 4 and a timeout of 500 ms, 2 bytes are not enough, so the read returns
      // them only after the timeout (at least 450 ms, which leaves 50 ms of timer slack). The 5
      // bytes written next meet the threshold, so that read returns at once.
      p.enableReceiveThreshold(4);
      out.write(new byte[] { 1, 2 });
      long t0 = System.currentTimeMillis();
      int n = in.read(b);
      System.out.println("partial=" + n + " " + (System.currentTimeMillis() - t0 >= 450));
      out.write(new byte[] { 1, 2, 3, 4, 5 });
      t0 = System.currentTimeMillis();
      n = in.read(b);
      System.out.println("threshold=" + n + " " + (System.currentTimeMillis() - t0 < 450));

      // one owner at a time
      System.out.println("owner=" + id.getCurrentOwner());
      // A second open while "test" holds the port must throw PortInUseException and leave the
      // owner as it was.
      try { id.open("other", 100); }
      catch(PortInUseException e) { System.out.println("second=refused " + id.getCurrentOwner()); }
      p.close();
      System.out.println("closed=" + id.isCurrentlyOwned());
      final SerialPort p2 = (SerialPort)id.open("other", 100);
      System.out.println("reopen=" + id.getCurrentOwner());
      // Closing the old port object again after "other" reopened the port must not release the new
      // owner.
      p.close();
      System.out.println("staleClose=" + id.getCurrentOwner());

      // close() from another thread ends a read that waits with no timeout
      final InputStream in2 = p2.getInputStream();
      // This reader has no receive timeout set on p2, so its read can end only through close();
      // closing p2 must make it return -1.
      Thread reader = new Thread()
      {
        public void run()
        {
          try { System.out.println("closedRead=" + in2.read()); }
          catch(Exception e) { System.out.println("closedRead=" + e); }
        }
      };
      reader.start();
      // Closing after 300 ms leaves time for the reader to block and for the open below to start
      // waiting.
      new Thread()
      {
        public void run()
        {
          try { Thread.sleep(300); } catch(InterruptedException e) {}
          p2.close();
        }
      }.start();
      // The 5000 ms open by "third" blocks until p2 is closed, so "waited=third" is printed only
      // if closing released the port in time.
      id.open("third", 5000).close();
      System.out.println("waited=third");
      reader.join(5000);

      try { comm.getPortIdentifier("COM9"); }
      catch(NoSuchPortException e) { System.out.println("COM9=NoSuchPortException"); }
      // System.exit ends the child JVM even if the reader or driver threads are still running.
      System.exit(0);
    }

    /**
     * Records the type of the latest event and wakes a waiting await.
     */
    public synchronized void serialEvent(SerialPortEvent ev)
    {
      event = ev.getEventType();
      notifyAll();
    }

    /** The type of the next event (0 after 5 s). */
    synchronized int await() throws InterruptedException
    {
      // Waits only while no event is pending, for up to 5 s; an event that came before the call is
      // returned at once.
      if (event == 0) wait(5000);
      int e = event;
      // Clearing the field makes the next await wait for a new event rather than return this one
      // again.
      event = 0;
      return e;
    }

    /**
     * 0 means no event is pending.
     */
    int event;
  }
}
