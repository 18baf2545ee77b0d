package tridium.nre;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * TestHome is a platform home in a temporary folder under
 * target/, laid out like the shipped one (nre/lib from the
 * repository root, an empty nre/modules), in which tests
 * start Nre in a child JVM as a user does.
 */
public class TestHome
{
  public TestHome() throws IOException
  {
    File target = new File("target");
    target.mkdirs();
    // Each TestHome gets its own folder under target/, so tests share no files; the absolute path
    // keeps niagara.home valid in the child.
    dir = Files.createTempDirectory(target.toPath(), "home").toFile().getAbsoluteFile();
    // Only these files come from the repository; tests write the rest, such as drivers.properties.
    String[] lib = { "system.properties", "mime.properties", "timezones.txt" };
    for(int i=0; i<lib.length; ++i)
      copy(new File("nre/lib/" + lib[i]), file("nre/lib/" + lib[i]));
    file("nre/modules").mkdirs();
  }

  /** The niagara.home of this home, with a trailing "/". */
  public String home() { return dir.getPath() + "/"; }

  /** A file of this home by its path ("nre/lib/x"). */
  public File file(String path) { return new File(dir, path); }

  public void write(String path, String text) throws IOException
  {
    File f = file(path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
  }

  public String read(String path) throws IOException
  {
    return new String(Files.readAllBytes(file(path).toPath()), "ISO-8859-1");
  }

  public static void copy(File from, File to) throws IOException
  {
    to.getParentFile().mkdirs();
    Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  /** Run Nre with SolarisPlatform and the arguments. */
  public Run solaris(String... args) throws Exception
  {
    return start("tridium.nre.solaris.SolarisPlatform", args);
  }

  /**
   * Run "java tridium.nre.Nre platform args..." on this home
   * in a child JVM, with the build's classes and natives, and
   * wait for it to end (two minutes at most).
   */
  public Run start(String platform, String... args) throws Exception
  {
    Vector cmd = new Vector();
    cmd.addElement(System.getProperty("java.home") + "/bin/java");
    cmd.addElement("-Dniagara.home=" + home());
    cmd.addElement("-Djava.library.path=" + natives);
    cmd.addElement("-cp");
    // Test classes go on the classpath too, so test main classes load in the child; relative
    // defaults are made absolute against this JVM's directory.
    cmd.addElement(prop("nre.classes", "target/classes") + File.pathSeparator +
                   prop("nre.testClasses", "target/test-classes"));
    cmd.addElement("tridium.nre.Nre");
    cmd.addElement(platform);
    for(int i=0; i<args.length; ++i) cmd.addElement(args[i]);
    String[] a = new String[cmd.size()];
    cmd.copyInto(a);

    File log = file("nre.out");
    ProcessBuilder pb = new ProcessBuilder(a);
    // These entries are added on top of the inherited environment.
    pb.environment().putAll(env);
    // Output goes to a file, not a pipe, so the child cannot block on a full pipe while waitFor
    // waits.
    pb.redirectErrorStream(true);
    pb.redirectOutput(log);
    Process p = pb.start();
    // Closing stdin gives the child end-of-input at once.
    p.getOutputStream().close();
    // After a timeout the child is killed and awaited, so exitValue below cannot throw.
    if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
    Run run = new Run();
    run.exit = p.exitValue();
    run.out = read("nre.out");
    System.out.println("---- " + cmd + " -> " + run.exit + "\n" + run.out);
    return run;
  }

  private static String prop(String key, String def)
  {
    return new File(System.getProperty(key, def)).getAbsolutePath();
  }

  /** The result of a child JVM: exit code and output. */
  public static class Run
  {
    public int exit;
    public String out;
    public String toString() { return "exit " + exit + ":\n" + out; }
  }

  public final File dir;

  /** The java.library.path of the child JVM: the build's natives. */
  public String natives = prop("nre.native", "target/native");

  /** Environment variables added for the child JVM. */
  public final Hashtable env = new Hashtable();
}
