package tridium.nre;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import tridium.nre.jar.Attributes;
import tridium.nre.jar.Manifest;

/**
 * ModuleJars builds module jars for the tests: two modules
 * compiled at test time (so that their classes are on no
 * class path), "coreRuntime" 2.3.0 (test.core.CoreModule)
 * and "hello" 1.0.0 (test.hello.HelloModule with the main
 * class test.hello.HelloMain), and jars whose manifests are
 * written with the project's Manifest and Attributes.
 */
public class ModuleJars
{
  static final String[] SOURCES =
  {
    "test/core/CoreModule.java",
    "package test.core;\n" +
    "public class CoreModule extends tridium.nre.Module\n" +
    "{\n" +
    "  public CoreModule() { super(\"coreRuntime\", \"2.3.0\"); }\n" +
    "}\n",

    "test/hello/HelloModule.java",
    "package test.hello;\n" +
    "public class HelloModule extends tridium.nre.Module\n" +
    "{\n" +
    "  public HelloModule() { super(\"hello\", \"1.0.0\"); }\n" +
    "  public void init() { System.out.println(\"init \" + this); }\n" +
    "  public void postInit() { System.out.println(\"postInit \" + this); }\n" +
    "}\n",

    "test/hello/HelloMain.java",
    "package test.hello;\n" +
    "import tridium.nre.Nre;\n" +
    "public class HelloMain\n" +
    "{\n" +
    "  public static void main(String[] a)\n" +
    "  {\n" +
    "    System.out.println(\"main by \" + HelloMain.class.getClassLoader().getClass().getName());\n" +
    "    System.out.println(\"module of main: \" + Nre.getModuleForClassName(HelloMain.class.getName()));\n" +
    "    System.out.println(\"module hello: \" + Nre.module(\"hello\"));\n" +
    "    System.out.println(\"reports: \" + Nre.platform().getModuleReports().length);\n" +
    "  }\n" +
    "}\n",
  };

  public static final String CORE = "test/core/CoreModule.class";
  public static final String[] HELLO = { "test/hello/HelloModule.class", "test/hello/HelloMain.class" };

  /**
   * Compile the module sources into dir, with the build's
   * classes on the class path.
   */
  public static void compile(File dir) throws IOException
  {
    File src = Files.createTempDirectory(new File("target").toPath(), "src").toFile();
    String[] args = new String[SOURCES.length/2 + 4];
    args[0] = "-d";
    args[1] = dir.getPath();
    args[2] = "-cp";
    args[3] = new File(System.getProperty("nre.classes", "target/classes")).getAbsolutePath();
    for(int i=0; i<SOURCES.length; i+=2)
    {
      File f = new File(src, SOURCES[i]);
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), SOURCES[i+1].getBytes("ISO-8859-1"));
      args[4 + i/2] = f.getPath();
    }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac.run(null, null, null, args) != 0) throw new IOException("compile failed");
  }

  /**
   * A manifest whose main attributes are the module
   * attributes given (null ones left out); the namespace
   * is the package of the module class.
   */
  public static Manifest manifest(String name, String release, String deps, String cls)
  {
    Manifest man = new Manifest();
    Attributes a = man.getMainAttributes();
    if (name != null) a.putValue(Attributes.NIAGARA_MODULE_NAME, name);
    if (release != null) a.putValue(Attributes.NIAGARA_MODULE_RELEASE, release);
    if (deps != null) a.putValue(Attributes.NIAGARA_MODULE_DEPENDENCIES, deps);
    if (cls != null)
    {
      a.putValue(Attributes.NIAGARA_MODULE_CLASS, cls);
      a.putValue(Attributes.NIAGARA_MODULE_NAMESPACE, "/" + cls.substring(0, cls.lastIndexOf('.')).replace('.', '/'));
    }
    return man;
  }

  /**
   * Write a jar of the manifest and the files of dir at
   * the paths (entry names are the paths).
   */
  public static void jar(File jar, Manifest man, File dir, String[] paths) throws IOException
  {
    jar.getParentFile().mkdirs();
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new ZipEntry(Manifest.NAME));
    man.write(out);
    for(int i=0; i<paths.length; ++i)
    {
      out.putNextEntry(new ZipEntry(paths[i]));
      Files.copy(new File(dir, paths[i]).toPath(), out);
    }
    out.close();
  }
}
