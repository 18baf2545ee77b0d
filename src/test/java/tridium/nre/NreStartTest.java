/*
 * Starts child JVMs from a test home on SolarisPlatform and checks their output and exit codes:
 * one test runs a main class with arguments and the home's property files, the other runs each
 * command-line option once.
 */
package tridium.nre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The NRE start on SolarisPlatform: the main class runs with
 * its arguments under the home's settings, and each option
 * prints its result.
 */
public class NreStartTest
{
  @Test
  public void startRunsMainClassWithHomeSettings() throws Exception
  {
    TestHome h = new TestHome();
    h.write("nre/lib/system.properties", "greeting=hello\n");
    h.write("nre/lib/time.properties", "timezone=PST\n");
    // The argument "b c" must arrive as a single argument with its space kept, which the arg1=b c
    // check confirms.
    TestHome.Run r = h.solaris("tridium.nre.EchoMain", "a", "b c");
    assertTrue(r.out, r.out.contains("platform=tridium.nre.solaris.SolarisPlatform"));
    assertTrue(r.out, r.out.contains("arg0=a\narg1=b c\n"));
    assertTrue(r.out, r.out.contains("timeZone=PST"));
    // The greeting read from system.properties has to print before the reload marker, and the
    // value "again" is expected after it.
    assertTrue(r.out, r.out.contains("greeting=hello\n-- Reload system.properties"));
    assertTrue(r.out, r.out.contains("greeting=again"));
    assertEquals(0, r.exit);

    // first start without time.properties writes it
    h.file("nre/lib/time.properties").delete();
    // Only the file left behind by this start is checked; its output and exit code are not
    // asserted.
    h.solaris("tridium.nre.EchoMain");
    assertTrue(h.read("nre/lib/time.properties").startsWith("timezone="));
  }

  @Test
  public void optionsPrintTheirResults() throws Exception
  {
    TestHome h = new TestHome();
    check(h.solaris("-help"), "-sysloader    use the primordial class loader");
    check(h.solaris("-vm"), "java.version:");
    check(h.solaris("-version"), "nre:             2.301.535.v1");
    TestHome.Run r = h.solaris("-hostid");
    check(r, "HostId: ");
    assertFalse(r.out, r.out.contains("unknown"));
    check(h.solaris("-find", "/nre/lib/mime.properties"), "exists    = true");
    check(h.solaris("-vrl", "tridium.nre.EchoMain"), "Verbose resource load\nplatform=");
    check(h.solaris("-sysloader", "tridium.nre.EchoMain"), "*** Using primordial system class loader ***");
    // With no arguments at all, the usage line is printed and the exit code is still 0.
    check(h.solaris(), "nre [-options] <platform> <main> [args...]");
    // A missing main class is checked only by its FATAL message; exit code and exceptions are not
    // asserted, so check is not used here.
    r = h.solaris("tridium.nre.NoSuchMain");
    assertTrue(r.out, r.out.contains("FATAL: Could not load class \"tridium.nre.NoSuchMain\"."));
  }

  /**
   * The whole output is the failure message, so a failing option shows everything it printed.
   */
  private static void check(TestHome.Run r, String expect)
  {
    assertTrue(r.out, r.out.contains(expect));
    assertFalse(r.out, r.out.contains("Exception"));
    assertEquals(r.out, 0, r.exit);
  }
}
