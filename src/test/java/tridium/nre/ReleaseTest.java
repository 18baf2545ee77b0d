/*
 * Checks Release parsing, formatting, ordering, equality, compatibility, incrementing and its
 * main, and checks ModuleDependency list parsing and matching, all within this JVM.
 */
package tridium.nre;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Release: parse, format, compare, compatibility, increment
 * and main; ModuleDependency: parseList and isSatisfied.
 */
public class ReleaseTest
{

////////////////////////////////////////////////////////////////
// Release
////////////////////////////////////////////////////////////////

  @Test public void parseAndFormat()
  {
    String[] s = { "1.1.4", "1.1.40.beta", "1.2.5a", "1.2.5z", "1.2.5aa.alpha", "1.2.5az", "1.2.5ba" };
    // Patch letters count in base 26 with no zero digit: none is 0, a is 1, z is 26, aa is 27, and
    // ba is 2*26+1 = 53. A qualifier such as .beta leaves the patch alone.
    int[] patch = { 0, 0, 1, 26, 27, 52, 53 };
    for(int i=0; i<s.length; ++i)
    {
      Release r = new Release(s[i]);
      assertEquals(s[i], r.toString());
      assertEquals(s[i], patch[i], r.getPatch());
    }
  }

  @Test public void malformedRejected()
  {
    // These are rejected: only two parts, a non-numeric major, an upper-case letter, three
    // letters, a digit after the letter, and a hyphen in the qualifier.
    String[] bad = { "1.2", "x.2.3", "1.2.5A", "1.2.5abc", "1.2.5a1", "1.2.3.be-ta" };
    for(int i=0; i<bad.length; ++i)
    {
      try { new Release(bad[i]); fail(bad[i]); }
      catch(IllegalArgumentException e) { }
    }
  }

  @Test public void compareAndCompatibility()
  {
    // Build outranks patch, so 1.2.5z is below 1.2.6, and z (26) is below aa (27).
    String[][] less = { {"1.9.9", "2.0.0"}, {"1.2.99", "1.3.0"}, {"1.2.5z", "1.2.6"}, {"1.2.5a", "1.2.5b"}, {"1.2.5z", "1.2.5aa"} };
    for(int i=0; i<less.length; ++i)
    {
      assertTrue(less[i][0], new Release(less[i][0]).compareTo(new Release(less[i][1])) < 0);
      assertTrue(less[i][1], new Release(less[i][1]).compareTo(new Release(less[i][0])) > 0);
    }
    // Equality ignores the qualifier and the hash code agrees with it, as the Hashtable lookup
    // with .beta shows.
    assertEquals(new Release("1.2.5a"), new Release("1.2.5a.beta"));
    assertFalse(new Release("1.2.5").equals(null));
    assertFalse(new Release("1.2.5").equals("1.2.5"));
    Hashtable h = new Hashtable();
    h.put(new Release("1.2.5a"), "x");
    assertEquals("x", h.get(new Release("1.2.5a.beta")));

    Release r = new Release("1.2.5");
    // Compatible means the same major and minor; build and patch may differ.
    assertTrue(r.isCompatible(new Release("1.2.9a")));
    assertFalse(r.isCompatible(new Release("1.3.5")));
    assertFalse(r.isCompatible(new Release("2.2.5")));
    r.checkCompatibility("1.2.0");
    try { r.checkCompatibility("1.3.0", "mod"); fail(); }
    catch(IllegalStateException e) { assertEquals("mod: releases incompatible [1.3.0 != 1.2.5]", e.getMessage()); }
    // An unparseable release also ends as IllegalStateException with the same message form, not as
    // IllegalArgumentException.
    try { r.checkCompatibility("junk"); fail(); }
    catch(IllegalStateException e) { assertEquals("releases incompatible [junk != 1.2.5]", e.getMessage()); }
  }

  @Test public void increment()
  {
    Release r = new Release("2.1.5z.beta");
    // Patch z rolls over to aa; incrementBuild then clears the patch, and both keep the .beta
    // qualifier.
    r.incrementPatch();
    assertEquals("2.1.5aa.beta", r.toString());
    r.incrementBuild();
    assertEquals("2.1.6.beta", r.toString());
    assertEquals(0, r.getPatch());
  }

  @Test public void mainPrintsComparison()
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(buf, true));
    // System.out is swapped to capture main's output, and it is restored in finally even if main
    // throws.
    try { Release.main(new String[] { "1.2.5aa", "1.2.5z" }); }
    finally { System.setOut(old); }
    String out = buf.toString();
    assertTrue(out, out.contains("Release 1: 1.2.5aa  patch=27"));
    assertTrue(out, out.contains("1.2.5aa > 1.2.5z"));
    assertTrue(out, out.contains("isCompatible: true"));
  }

////////////////////////////////////////////////////////////////
// ModuleDependency
////////////////////////////////////////////////////////////////

  @Test public void dependencyList() throws Exception
  {
    Vector v = new Vector();
    // Entries are split on ';' and on whitespace, including newline and tab. A dependency needs at
    // least major.minor, so "core-2" fails.
    ModuleDependency.parseList("core-2.1; ui-2.1.40\n\tnet-2.1.40.3 ", v);
    assertEquals("[core-2.1, ui-2.1.40, net-2.1.40.3]", v.toString());
    try { ModuleDependency.parseList("core-2", new Vector()); fail(); }
    catch(Exception e) { }
  }

  @Test public void dependencySatisfied()
  {
    // This gives major and minor only, so any 2.1 release of core satisfies it, whatever its build
    // and patch.
    ModuleDependency any = new ModuleDependency("core", 2, 1);
    assertTrue(any.isSatisfied("core", new Release("2.1.99b")));
    assertFalse(any.isSatisfied("ui", new Release("2.1.99b")));
    assertFalse(any.isSatisfied("core", new Release("2.2.0")));
    assertFalse(any.isSatisfied("core", new Release("3.1.0")));
    ModuleDependency exact = new ModuleDependency("net", 2, 1, 40, 3);
    // With build 40 and patch 3 given, 2.1.40c (patch 3) satisfies it, while patch 2 or build 41
    // do not.
    assertTrue(exact.isSatisfied("net", new Release("2.1.40c")));
    assertFalse(exact.isSatisfied("net", new Release("2.1.40b")));
    assertFalse(exact.isSatisfied("net", new Release("2.1.41c")));
  }
}
