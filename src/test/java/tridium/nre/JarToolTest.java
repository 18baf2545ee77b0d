package tridium.nre;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import tridium.nre.jar.Attributes;
import tridium.nre.jar.JarFile;
import tridium.nre.jar.Manifest;

/**
 * JarToolTest guards JarTool run under Nre: jarring an
 * installed module (-m) into a jar the next start loads,
 * jarring targets, and extracting a jar into the home.
 */
public class JarToolTest
{
  @Test
  public void jarModuleJarTargetsAndExtract() throws Exception
  {
    TestHome home = ModuleJars.home("");
    File jar = home.file("nre/modules/hello-1.0.0.jar");
    // -m jars the installed hello module into nre/modules/hello-1.0.0.jar.
    TestHome.Run run = home.solaris("tridium.nre.jar.JarTool", "-m", "hello");
    assertEquals(run.toString(), 0, run.exit);
    JarFile j = new JarFile(jar);
    // Sorted names, each followed by a space. The visible directories and the module attributes
    // must come from the installed module.
    assertEquals("META-INF/MANIFEST.MF test/hello/HelloMain.class test/hello/HelloModule.class test/hello/docs/readme.txt ", names(j));
    assertEquals("/test/hello;/test/hello/docs", j.getManifest().getMainAttributes().getValue(Attributes.NIAGARA_VISIBLE_DIRECTORIES));
    assertEquals("coreRuntime-2.3", j.getNiagaraModuleDependencies());
    assertEquals("test.hello.HelloModule", j.getNiagaraModuleClass());
    j.close();

    // the next start loads the jar just written
    File out = home.file("out.jar");
    // This start must first load the jar just written, so the output begins with the module's init
    // and postInit. A directory target brings its files.
    run = home.solaris("tridium.nre.jar.JarTool", out.getPath(), "/test/hello/docs", "/test/hello/HelloMain.class");
    assertEquals(run.toString(), 0, run.exit);
    assertTrue(run.out, run.out.startsWith("init hello 1.0.0\npostInit hello 1.0.0\n"));
    ZipFile z = new ZipFile(out);
    assertEquals("test/hello/HelloMain.class test/hello/docs/readme.txt ", names(z));
    z.close();

    // Deleted so the extraction must create it again from out.jar.
    home.file(ModuleJars.README).delete();
    run = home.solaris("tridium.nre.jar.JarTool", "-e", out.getPath());
    assertEquals(run.toString(), 0, run.exit);
    assertEquals("read me", home.read(ModuleJars.README));

    File evil = home.file("evil.jar");
    ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(evil));
    // An entry with ".." must be refused: non-zero exit, and nothing written beside the home.
    zout.putNextEntry(new ZipEntry("../evil.txt"));
    zout.close();
    run = home.solaris("tridium.nre.jar.JarTool", "-e", evil.getPath());
    assertNotEquals(0, run.exit);
    assertTrue(run.out, run.out.contains("Entry outside release directory: ../evil.txt"));
    assertFalse(new File(home.dir.getParentFile(), "evil.txt").exists());
  }

  /**
   * A manifest written with Manifest.write reads back: long
   * values go on continuation lines, sections stay apart,
   * names match ignoring case; a main section alone reads too.
   */
  @Test
  public void manifestRoundTrip() throws Exception
  {
    String dirs = "/test/hello";
    // Twelve extra dirs push the value past the 72-byte manifest line, so continuation lines get
    // written and read.
    for(int i=0; i<12; ++i) dirs += ";/test/hello/dir" + i;
    Manifest man = ModuleJars.manifest("hello", "1.0.0", "", null);
    man.getMainAttributes().putValue(Attributes.NIAGARA_VISIBLE_DIRECTORIES, dirs);
    // Written in lower case and read back through the constant, so header names must match
    // ignoring case.
    man.getMainAttributes().putValue("niagara-module-class", "test.hello.HelloModule");
    Attributes a = new Attributes();
    a.putValue(Attributes.NIAGARA_DISPLAY_NAME, "Read Me");
    man.putAttributes("/test/hello/readme.txt", a);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    man.write(bytes);

    Manifest back = new Manifest(new ByteArrayInputStream(bytes.toByteArray()));
    Attributes main = back.getMainAttributes();
    assertEquals(dirs, main.getValue(Attributes.NIAGARA_VISIBLE_DIRECTORIES));
    assertEquals("hello", main.getValue(Attributes.NIAGARA_MODULE_NAME));
    assertEquals("test.hello.HelloModule", main.getValue(Attributes.NIAGARA_MODULE_CLASS));
    // An entry's attributes must not leak into the main section.
    assertNull(main.getValue(Attributes.NIAGARA_DISPLAY_NAME));
    assertEquals("Read Me", back.getAttributes("/test/hello/readme.txt").getValue(Attributes.NIAGARA_DISPLAY_NAME));

    // a main section only, with no blank line after it or no line end at all
    String[] mainOnly = { "Niagara-Module-Name: hello\r\n", "Niagara-Module-Name: hello" };
    for(int i=0; i<mainOnly.length; ++i)
      assertEquals("hello", new Manifest(new ByteArrayInputStream(mainOnly[i].getBytes())).getMainAttributes().getValue(Attributes.NIAGARA_MODULE_NAME));
  }

  /** The entry names of a zip, sorted, each followed by a space. */
  static String names(ZipFile z)
  {
    // Sized by size(). The raw Enumeration needs the cast.
    String[] a = new String[z.size()];
    Enumeration e = z.entries();
    for(int i=0; i<a.length; ++i) a[i] = ((ZipEntry)e.nextElement()).getName();
    Arrays.sort(a);
    StringBuffer s = new StringBuffer();
    for(int i=0; i<a.length; ++i) s.append(a[i]).append(' ');
    return s.toString();
  }
}
