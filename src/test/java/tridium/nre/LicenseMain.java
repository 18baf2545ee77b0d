package tridium.nre;

import java.io.File;
import java.io.FileWriter;

/**
 * Main class for LicenseTest: prints isLicensed() of its two
 * modules with the installed licenses, then with licenses
 * that must be refused, and puts the installed ones back.
 */
public class LicenseMain
{
  /** A module that allows temporary licenses. */
  public static class TempModule extends Module
  {
    public TempModule() { super("tempModule", "1.0.0"); }
    public boolean generateTempLicense() { return true; }
  }

  /** A module that does not. */
  public static class PlainModule extends Module
  {
    public PlainModule() { super("plainModule", "1.0.0"); }
  }

  public static void main(String[] args) throws Exception
  {
    File file = new File(Nre.platform().home(), "nre/lib/licenses.properties");
    String installed = new String(java.nio.file.Files.readAllBytes(file.toPath()));
    String host = Nre.platform().getHostId();
    long now = System.currentTimeMillis();
    print("installed");
    file.delete();
    print("none");
    check(file, "otherHost", "tempModule=x" + host + "," + (now + 86400000L));
    check(file, "expired", "tempModule=" + host + "," + (now - 1000L));
    Nre.platform().postInstall();
    print("notRenewed");
    check(file, "farExpiry", "tempModule=" + host + "," + (now + 1000L * 86400000L));
    check(file, "notAllowed", "plainModule=" + host + "," + (now + 86400000L));
    check(file, "reinstalled", installed);
  }

  static void check(File file, String label, String licenses) throws Exception
  {
    FileWriter out = new FileWriter(file);
    out.write(licenses + "\n");
    out.close();
    print(label);
  }

  static void print(String label)
  {
    System.out.println(label + ": temp=" + Nre.module("tempModule").isLicensed() +
      " plain=" + Nre.module("plainModule").isLicensed());
  }
}
