/*
 * Runs QnxDriversMain under QnxPlatform in a child JVM, with a drivers.properties that names a
 * driver class for each of ccn, ethernet, ndio, watchdog and lon. It then looks for each expected
 * line in the output.
 */
package tridium.nre;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * QnxPlatform starts with its drivers from the home's
 * drivers.properties, and each driver reaches its result
 * through the R2platform stand-in.
 */
public class QnxDriversTest
{
  @Test
  public void driversRunUnderQnxPlatform() throws Exception
  {
    TestHome home = new TestHome();
    home.write("nre/lib/drivers.properties",
      "driver.ccn=tridium.nre.qnx.ccn.QnxCcnDriver\n" +
      "driver.ethernet=tridium.nre.qnx.ethernet.QnxEthernetDriver\n" +
      "driver.ndio=tridium.nre.qnx.ndio.QnxNdioDriver\n" +
      "driver.watchdog=tridium.nre.qnx.watchdog.QnxWatchdogDriver\n" +
      "driver.lon=tridium.nre.qnx.lon.QnxLonDriver\n" +
      "ethernet.deviceName=en0\n");
    TestHome.Run run = home.start("tridium.nre.qnx.QnxPlatform", "tridium.nre.QnxDriversMain");
    // "ccn read" holds 21.5f as four big-endian IEEE 754 bytes, 41 ac 00 00. "then=null" is a
    // second lon read after the written bytes were taken. Only the second open of "nolon" is
    // checked.
    String[] expect =
    {
      "home=true",
      "ccn COM9 receiver ended=true",
      "ccn read=[stat=00,cmd=0x06,dataLen=4,dataHex = {41 ac 00 00 }]",
      "ccn other=[stat=00,cmd=0x06,dataLen=4,dataHex = {00 00 00 00 }]",
      "ccn table=[stat=00,cmd=0x06,dataLen=3,dataHex = {07 08 09 }]",
      "ccn unsolicited=cmd=11 src=2 data=hi",
      "ccn closed=true",
      "ethernet received=025232000001",
      // QnxEthernetDriver.main: broadcast from our address, length 6, type 0x8282
      "ethernet main=ffffffffffff0252320000010006828203018000",
      "ethernet closed=true",
      "ndio type=3 value=77 count=77 config=5",
      "watchdog create /station_demo logOnly=0",
      "watchdog start 60 s",
      "watchdog reset 60 s",
      "watchdog delete",
      "watchdog id=0",
      "lon handle=0 again=0 read=567 length=3 then=null",
      "lon nolon 1=java.io.FileNotFoundException",
    };
    // Each expected line is searched for anywhere in the output, so the order of the lines is not
    // checked.
    for(int i=0; i<expect.length; ++i)
      assertTrue(expect[i] + " in " + run, run.out.indexOf(expect[i]) >= 0);
  }
}
