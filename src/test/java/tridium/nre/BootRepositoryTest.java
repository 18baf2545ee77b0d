package tridium.nre;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * BootRepositoryTest guards the boot repository over the
 * home and the module jars: -find on a jar entry, the
 * virtual directories of a jar, and writing, copying,
 * cutting and pasting files that land on disk.
 */
public class BootRepositoryTest
{
  @Test
  public void bootRepository() throws Exception
  {
    TestHome home = ModuleJars.home("build");
    // -find on an entry inside a jar must name the jar file and print the entry's flags.
    TestHome.Run run = home.solaris("-find", "/test/hello/docs/readme.txt");
    assertTrue(run.out, run.out.contains(home.file("nre/modules/hello-1.0.0.jar").getPath()));
    assertTrue(run.out, run.out.contains("flags     = exists, readOnly, visible\n"));

    run = home.solaris("tridium.nre.BootRepositoryMain");
    assertEquals(run.toString(), 0, run.exit);
    // Exact output of BootRepositoryMain: the jar shows as a directory and readme.txt takes its
    // name and icon from the jar. Events appear in the order the listener received them.
    assertTrue(run.out, run.out.contains(
      "/test {edrv} mime=application/x-tridium-dir name=test icon=null kids=core,hello,\n" +
      "/test/hello {edrv} mime=application/x-tridium-jar name=hello (hello-1.0.0.jar) icon=null kids=HelloMain.class,HelloModule.class,docs,\n" +
      "/test/hello/docs {edrv} mime=application/x-tridium-dir name=docs icon=null kids=readme.txt,\n" +
      "/test/hello/docs/readme.txt {erv} mime=application/x-tridium-node name=Read Me icon=/test/hello/icon.png kids=\n" +
      "content: read me\n" +
      "unique: /stations/s/a_1.txt then /stations/s/a_2.txt\n" +
      "/nre/clipboard {ed} mime=application/x-tridium-dir name=clipboard icon=null kids=a_1.txt,\n" +
      "events: /stations/s/a.txt /stations/s/a_1.txt /stations /stations/s/a_1.txt /nre/clipboard/a_1.txt " +
      "/stations/t/a_1.txt /nre/clipboard /stations/t /stations/s \n"));
    // The copy was cut to the clipboard, pasted into t, then t moved to u.
    assertEquals("abc", home.read("stations/u/a_1.txt"));
    // s was deleted, t moved away, and the clipboard directory removed by clearClipboard.
    assertFalse(home.file("stations/s").exists() || home.file("stations/t").exists() || home.file("nre/clipboard").exists());
  }
}
