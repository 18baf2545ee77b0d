package tridium.nre;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import tridium.nre.jar.JarFile;

/**
 * ModuleVerificationTest guards the start's module jobs:
 * jars in nre/modules are verified (reports for obsoleted
 * copies, missing attributes and dependencies), loaded,
 * listed by -version, filtered by -coreOnly, and a main
 * class is served from a module jar.
 */
public class ModuleVerificationTest
{
  @Test
  public void verifyLoadAndListModuleJars() throws Exception
  {
    TestHome home = ModuleJars.home("build");
    manifestJar(home.file("nre/modules/hello-0.9.0.jar"), "hello", "0.9.0", "");
    manifestJar(home.file("nre/modules/hello-0.8.0.jar"), "hello", "0.8.0", "");
    manifestJar(home.file("nre/modules/orphan-1.0.0.jar"), "orphan", "1.0.0", "nothere-1.0");

    TestHome.Run run = home.solaris("test.hello.HelloMain");
    assertEquals(run.toString(), 0, run.exit);
    assertTrue(run.out, run.out.contains("hello 0.9.0 [" + home.file("nre/modules/hello-0.9.0.jar") + "]\n  Obsoleted by: "));
    assertTrue(run.out, run.out.contains("hello 0.8.0 [" + home.file("nre/modules/hello-0.8.0.jar") + "]\n  Obsoleted by: "));
    assertTrue(run.out, run.out.contains("orphan 1.0.0 [" + home.file("nre/modules/orphan-1.0.0.jar") + "]\n  Missing dependency: nothere-1.0"));
    assertTrue(run.out, run.out.contains("reports: 3"));
    assertTrue(run.out, run.out.contains("init hello 1.0.0\npostInit hello 1.0.0\n"));
    assertTrue(run.out, run.out.contains("main by tridium.nre.NreClassLoader\nmodule of main: hello 1.0.0\nmodule hello: hello 1.0.0\n"));
    assertFalse(run.out, run.out.contains("Exception") || run.out.contains("[null]"));

    run = home.solaris("-version");
    assertTrue(run.out, run.out.contains("  coreRuntime:     2.3.0\n  hello:           1.0.0\n"));

    run = home.solaris("-coreOnly", "-version");
    assertTrue(run.out, run.out.contains("  coreRuntime:     2.3.0\n"));
    assertFalse(run.out, run.out.contains("hello"));
  }

  /**
   * The verification rules over jars in a fixed order (one
   * directory each): three copies of a module, oldest first;
   * missing attributes; a bad release; a dependency on an
   * obsoleted copy; a jar that is no module stays.
   */
  @Test
  public void verificationRules() throws Exception
  {
    TestHome home = new TestHome();
    String[][] jars =
    {
      { "hello", "0.8.0", "" },
      { "hello", "0.9.0", "" },
      { "hello", "1.0.0", "" },
      { null, "1.0.0", "" },
      { "norel", null, "" },
      { "nodeps", "1.0.0", null },
      { "badrel", "x", "" },
      { "needsNew", "1.0.0", "hello-1.0" },
      { "needsOld", "1.0.0", "hello-0.9" },
      { null, null, null },
    };
    File[] dirs = new File[jars.length];
    for(int i=0; i<jars.length; ++i)
    {
      dirs[i] = home.file("d" + i);
      manifestJar(new File(dirs[i], "m.jar"), jars[i][0], jars[i][1], jars[i][2]);
    }
    Platform p = new Platform() {};
    p.loadJarFiles(dirs);
    p.verifyJarFiles();

    StringBuffer s = new StringBuffer();
    ModuleReport[] r = p.getModuleReports();
    for(int i=0; i<r.length; ++i)
      s.append(r[i].moduleName).append(' ').append(r[i].release).append(' ')
       .append(r[i].source.substring(home.dir.getPath().length())).append(' ').append(r[i].message).append('\n');
    String m = "/m.jar";
    assertEquals(
      "null 1.0.0 /d3" + m + " Missing Niagara-Module-Name\n" +
      "norel null /d4" + m + " Missing Niagara-Module-Release\n" +
      "nodeps 1.0.0 /d5" + m + " Missing Niagara-Module-Dependencies\n" +
      "badrel null /d6" + m + " Exception verifying attributes: java.lang.NumberFormatException: For input string: \"x\"\n" +
      "hello 0.8.0 /d0" + m + " Obsoleted by: 0.9.0 [" + dirs[1] + m + "]\n" +
      "hello 0.9.0 /d1" + m + " Obsoleted by: 1.0.0 [" + dirs[2] + m + "]\n" +
      "needsOld 1.0.0 /d8" + m + " Missing dependency: hello-0.9\n",
      s.toString());

    JarFile[] kept = p.getJarFiles();
    assertEquals(3, kept.length);
    assertEquals(dirs[2] + m, kept[0].toString());
    assertEquals(dirs[7] + m, kept[1].toString());
    assertEquals(dirs[9] + m, kept[2].toString());
  }

  /** A jar of only a manifest with the module attributes given. */
  static void manifestJar(File jar, String name, String release, String deps) throws Exception
  {
    ModuleJars.jar(jar, ModuleJars.manifest(name, release, deps, null), null, new String[0]);
  }
}
