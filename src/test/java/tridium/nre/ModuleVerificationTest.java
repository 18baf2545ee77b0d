package tridium.nre;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import tridium.nre.jar.Manifest;

/**
 * ModuleVerificationTest guards the start's module jobs:
 * jars in nre/modules are verified (reports for obsoleted
 * copies and missing dependencies), loaded, listed and
 * their classes served from the jar.
 */
public class ModuleVerificationTest
{
  @Test
  public void verifyAndLoadModuleJars() throws Exception
  {
    TestHome home = new TestHome();
    File build = home.file("build");
    ModuleJars.compile(build);
    ModuleJars.jar(home.file("nre/modules/coreRuntime-2.3.0.jar"),
      ModuleJars.manifest("coreRuntime", "2.3.0", "", "test.core.CoreModule"), build, new String[] { ModuleJars.CORE });
    ModuleJars.jar(home.file("nre/modules/hello-1.0.0.jar"),
      ModuleJars.manifest("hello", "1.0.0", "coreRuntime-2.3", "test.hello.HelloModule"), build, ModuleJars.HELLO);
    ModuleJars.jar(home.file("nre/modules/hello-0.9.0.jar"),
      ModuleJars.manifest("hello", "0.9.0", "", null), build, new String[0]);
    ModuleJars.jar(home.file("nre/modules/hello-0.8.0.jar"),
      ModuleJars.manifest("hello", "0.8.0", "", null), build, new String[0]);
    ModuleJars.jar(home.file("nre/modules/orphan-1.0.0.jar"),
      ModuleJars.manifest("orphan", "1.0.0", "nothere-1.0", "test.core.CoreModule"), build, new String[0]);

    TestHome.Run run = home.solaris("test.hello.HelloMain");
    assertEquals(run.toString(), 0, run.exit);
    assertTrue(run.out, run.out.contains("init hello 1.0.0"));
    assertTrue(run.out, run.out.contains("postInit hello 1.0.0"));
    assertTrue(run.out, run.out.contains("main by tridium.nre.NreClassLoader"));
    assertTrue(run.out, run.out.contains("module of main: hello 1.0.0"));
    assertTrue(run.out, run.out.contains("Missing dependency: nothere-1.0"));
    assertTrue(run.out, run.out.contains("reports: 3"));
  }
}
