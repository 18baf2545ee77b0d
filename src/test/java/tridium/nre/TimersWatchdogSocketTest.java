package tridium.nre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The timers, watchdog and socket drivers of SolarisPlatform,
 * driven by TimersWatchdogSocketMain under Nre.
 */
public class TimersWatchdogSocketTest
{
  @Test
  public void timersWatchdogAndSockets() throws Exception
  {
    TestHome home = new TestHome();
    TestHome.Run run = home.solaris("tridium.nre.TimersWatchdogSocketMain");
    String out = run.out;

    // two timers fire once each, the cancelled one never
    String a = value(out, "a"), b = value(out, "b"), c = value(out, "c");
    // The three timer ids must be distinct, or the counts below could not tell the timers apart.
    assertTrue(a + b + c, !a.equals(b) && !a.equals(c) && !b.equals(c));
    assertEquals(out, 1, count(out, "timer " + a + " fired null"));
    assertEquals(out, 1, count(out, "timer " + b + " fired null"));
    assertEquals(out, 0, count(out, "timer " + c + " fired"));

    // the log-only watchdog that is not reset reports, the reset one does not
    assertEquals(out, 1, count(out, "WARNING: Watchdog " + value(out, "w1") + " expired"));
    // Matched without the "WARNING:" prefix, so any report of w2 expiring counts.
    assertEquals(out, 0, count(out, "Watchdog " + value(out, "w2") + " expired"));

    // sockets through the driver on 127.0.0.1
    assertTrue(out, out.contains("connect read 120"));
    assertTrue(out, out.contains("create read 120"));
    assertTrue(out, out.contains("[tcp,127.0.0.1:"));
    assertTrue(out, out.contains("closed port: java.net.ConnectException"));
    assertTrue(out, out.contains("unregistered: tridium.nre.net.UnsupportedProtocolException"));

    // a watchdog that is not log only restarts the platform (exit 72)
    assertTrue(out, out.contains("expired: restart"));
    assertFalse(out, out.contains("not restarted"));
    // 72 is the exit code of the restart the last watchdog causes.
    assertEquals(out, 72, run.exit);
  }

  static String value(String out, String key)
  {
    // The leading space anchors the key, so " a=" cannot match inside another name.
    Matcher m = Pattern.compile(" " + key + "=(\\d+)").matcher(out);
    assertTrue(out, m.find());
    return m.group(1);
  }

  static int count(String out, String s)
  {
    int n = 0;
    // The search restarts one past the last match, so overlapping occurrences are counted too.
    for(int i = out.indexOf(s); i >= 0; i = out.indexOf(s, i + 1)) ++n;
    return n;
  }
}
