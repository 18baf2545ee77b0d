package tridium.nre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.tools.ToolProvider;

import org.junit.Test;
import static org.junit.Assert.*;

import tridium.nre.drivers.OpcDriver;
import tridium.nre.util.*;

/**
 * The library classes of tridium.nre.util that need no
 * platform, and the OPC driver's reply parsing, called directly.
 */
public class UtilTest
{

////////////////////////////////////////////////////////////////
// Text
////////////////////////////////////////////////////////////////

  @Test public void textUtil()
  {
    assertEquals("", NreTextUtil.getSpaces(-1));
    assertEquals(120, NreTextUtil.getSpaces(120).length());
    assertEquals("", NreTextUtil.getSpaces(120).trim());
    assertEquals("   ab", NreTextUtil.padLeft("ab", 5));
    assertEquals("ab   ", NreTextUtil.pad("ab", 5));
    assertEquals("abcdef", NreTextUtil.padRight("abcdef", 3));
    assertEquals("xa-b_c_d", NreTextUtil.makeValidName("9a-b c.d", "-", '_'));
    assertEquals("point", NreTextUtil.stripUnderbarDigits("point_12"));
    assertEquals("point_1a", NreTextUtil.stripUnderbarDigits("point_1a"));
    assertEquals(2, NreTextUtil.parsePath("/a//b/").length);
    assertEquals("../../d", NreTextUtil.getRelativePath("/a/b/c", "/a/d"));
    assertEquals("b/c", NreTextUtil.getRelativePath("/a", "/a/b/c"));
    assertEquals("", NreTextUtil.getRelativePath("/a/b", "a/b"));
    assertEquals("1 day 1 hour 1 minute ", NreTextUtil.getDurationString(86400000L + 3600000L + 60000L));
    assertEquals("2 days 0 hours 59 minutes ", NreTextUtil.getDurationString(2*86400000L + 3599999L));
    try { NreTextUtil.hexDigit('g'); fail(); } catch(IllegalArgumentException e) { }
  }

  @Test public void hexDump()
  {
    StringWriter w = new StringWriter();
    HexDump.dump(new PrintWriter(w), "ABCDEFGHI\n".getBytes(), 99);
    String nl = System.lineSeparator();
    assertEquals("41 42 43 44 45 46 47 48   <->  ABCDEFGH" + nl +
                 "49 0A                     <->  I." + nl, w.toString());
  }

  @Test public void digestFormatAndParse()
  {
    byte[] d = { 0x0A, 0x7F, 0x52, 0x51, 0x17, (byte)0xB4, 0x3B, 0x0C };
    assertEquals("0A7F-5251-17B4-3B0C", TDigest.formatDigest(d));
    assertArrayEquals(d, TDigest.parseDigest("0a7f-5251-17b4-3b0c"));
  }

  @Test public void verifyFileName()
  {
    assertTrue(VerifyFileName.isSane("Station_1-a.db~"));
    String[] bad = { "a/b", "a\\b", "a b", "a:b", "a?b", "a@b", "a\u0080", "a\u0001" };
    for(int i=0; i<bad.length; ++i)
      assertFalse(bad[i], VerifyFileName.isSane(bad[i]));
  }

  @Test public void fileUtil() throws Exception
  {
    assertEquals("a", FileUtil.getParentPath(new File("a/b")));
    File cwd = new File(".").getCanonicalFile();
    assertEquals(cwd.getPath(), FileUtil.getParentPath(new File("x.txt")));
    assertEquals(cwd, FileUtil.getParentFile(new File("x.txt")));
  }

////////////////////////////////////////////////////////////////
// Hashtables
////////////////////////////////////////////////////////////////

  @Test public void intHashtable()
  {
    IntHashtable t = new IntHashtable(3);
    for(int k=-20; k<20; ++k) assertNull(t.put(k*7, "v" + k*7));
    assertEquals("v14", t.put(14, "x"));
    assertEquals("v-7", t.remove(-7));
    assertNull(t.remove(-7));
    assertEquals(39, t.size());
    for(int k=-20; k<20; ++k)
      assertEquals(k == -1 ? null : k == 2 ? "x" : "v" + k*7, t.get(k*7));
    assertNull(t.get(1));
    assertEquals(39, count(t.keys()));
    Object[] v = new Object[39];
    t.copyInto(v);
    assertEquals(39, count(t.elements()));
    assertNotNull(v[38]);
  }

  /** Keys k<<32|k all hash alike: only the full key tells them apart. */
  @Test public void longHashtable()
  {
    LongHashtable t = new LongHashtable(3);
    for(long k=0; k<40; ++k) assertNull(t.put(k<<32 | k, "v" + k));
    assertEquals("v20", t.remove(20L<<32 | 20));
    assertNull(t.get(20L<<32 | 20));
    for(long k=0; k<40; ++k) if (k != 20) assertEquals("v" + k, t.get(k<<32 | k));
    assertEquals(39, count(t.keys()));
    assertEquals(Long.valueOf(39L<<32 | 39), max(t.keys()));
  }

  private static int count(Enumeration e)
  {
    Hashtable seen = new Hashtable();
    while(e.hasMoreElements()) seen.put(e.nextElement(), "");
    return seen.size();
  }

  private static Long max(Enumeration e)
  {
    long m = Long.MIN_VALUE;
    while(e.hasMoreElements()) m = Math.max(m, ((Long)e.nextElement()).longValue());
    return Long.valueOf(m);
  }

////////////////////////////////////////////////////////////////
// Streams
////////////////////////////////////////////////////////////////

  @Test public void debugStreams() throws Exception
  {
    byte[] data = "0123456789abcdef\u0001\u00c8".getBytes("ISO-8859-1");

    ByteArrayOutputStream log = new ByteArrayOutputStream();
    DebugInputStream in = new DebugInputStream("in", new PrintStream(log, true), new ByteArrayInputStream(data));
    byte[] b = new byte[32];
    assertEquals(18, in.read(b));
    assertEquals(-1, in.read(b));
    in.close();
    assertEquals(new String(data, "ISO-8859-1"), new String(b, 0, 18, "ISO-8859-1"));
    checkDump("in", log.toString());

    // a bulk read returns what has arrived, without waiting for more
    InputStream arrived = new ByteArrayInputStream(data, 0, 3)
    {
      public synchronized int read() { assertTrue(available() > 0); return super.read(); }
    };
    assertEquals(3, new DebugInputStream("in", new PrintStream(log, true), arrived).read(b));

    log.reset();
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    DebugOutputStream out = new DebugOutputStream("out", new PrintStream(log, true), sink);
    out.write(data);
    out.close();
    assertArrayEquals(data, sink.toByteArray());
    checkDump("out", log.toString());
  }

  private static void checkDump(String name, String log)
  {
    assertTrue(log, log.startsWith("Opening Stream: " + name));
    assertTrue(log, log.contains(name + ":000000: 30313233 34353637 38396162 63646566  0123456789abcdef"));
    assertTrue(log, log.contains(name + ":000010: 01c8"));
    assertTrue(log, log.contains(".." + System.lineSeparator()));
    assertTrue(log, log.trim().endsWith("Closing stream: " + name));
  }

////////////////////////////////////////////////////////////////
// OpcDriver
////////////////////////////////////////////////////////////////

  /**
   * A browse reply that ends on a marked name with no id after it
   * parses once.  OpcDriver is abstract: OpcStub is compiled on an
   * empty stand-in of it, then loaded on the real one.
   */
  @Test(timeout=10000) public void opcBrowseReply() throws Exception
  {
    File dir = new File("target/opc");
    dir.mkdirs();
    File base = new File(dir, "OpcDriver.java"), stub = new File(dir, "OpcStub.java");
    Files.write(base.toPath(), "package tridium.nre.drivers; public class OpcDriver {}".getBytes());
    Files.write(stub.toPath(), "public class OpcStub extends tridium.nre.drivers.OpcDriver {}".getBytes());
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), base.getPath(), stub.getPath()));
    byte[] b = Files.readAllBytes(new File(dir, "OpcStub.class").toPath());
    OpcDriver opc = (OpcDriver)new Loader(b).loadClass("OpcStub").newInstance();
    assertEquals("[a, 1, b]", Arrays.asList(opc.parseGroups("Ba,1,Bb")).toString());
  }

////////////////////////////////////////////////////////////////
// ClassCondenser
////////////////////////////////////////////////////////////////

  /**
   * A class of the classic format (--release 8: no invokedynamic)
   * with a long and a double constant, condensed: it still runs,
   * and its stack traces have no line numbers any more.
   */
  @Test public void classCondenser() throws Exception
  {
    File dir = new File("target/classic");
    dir.mkdirs();
    File src = new File(dir, "Classic.java");
    Files.write(src.toPath(), ("public class Classic\n{\n  public static long run(int n)\n  {\n" +
      "    long big = 12345678901234L;\n    double d = 2.5;\n" +
      "    if (n < 0) throw new IllegalStateException();\n    return big + (long)(d*n);\n  }\n}\n").getBytes());
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
      "--release", "8", "-g", "-d", dir.getPath(), src.getPath()));
    byte[] orig = Files.readAllBytes(new File(dir, "Classic.class").toPath());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ClassCondenser().condense(new ByteArrayInputStream(orig), out);
    byte[] cond = out.toByteArray();
    assertTrue(cond.length < orig.length);

    assertTrue(lineOfThrow(orig) > 0);
    assertTrue(lineOfThrow(cond) < 0);
    Method run = new Loader(cond).loadClass("Classic").getMethod("run", new Class[] { int.class });
    assertEquals(Long.valueOf(12345678901239L), run.invoke(null, new Object[] { Integer.valueOf(2) }));
  }

  private static int lineOfThrow(byte[] classFile) throws Exception
  {
    Method run = new Loader(classFile).loadClass("Classic").getMethod("run", new Class[] { int.class });
    try { run.invoke(null, new Object[] { Integer.valueOf(-1) }); }
    catch(InvocationTargetException e) { return e.getTargetException().getStackTrace()[0].getLineNumber(); }
    throw new AssertionError("no throw");
  }

  static class Loader extends ClassLoader
  {
    Loader(byte[] b) { this.b = b; }
    protected Class findClass(String name) { return defineClass(name, b, 0, b.length); }
    byte[] b;
  }
}
