/*
 * Builds manifest-only module jars for LicenseMain's two nested modules in a fresh home. It then
 * runs Nre's -licenses and -postInstall and LicenseMain as child processes. temporaryLicenses
 * checks that -postInstall licenses only the module whose generateTempLicense returns true. It
 * also checks that isLicensed follows each licenses file LicenseMain writes.
 * noLicenseForAnUnknownHostId checks that without a host id, -postInstall writes no license file
 * and a license naming that id is listed but refused.
 */
package tridium.nre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import tridium.nre.jar.Attributes;
import tridium.nre.jar.Manifest;

/**
 * Licenses under Nre with SolarisPlatform: -licenses,
 * -postInstall and Module.isLicensed() (LicenseMain).
 */
public class LicenseTest
{
  @Test
  public void temporaryLicenses() throws Exception
  {
    TestHome home = new TestHome();
    moduleJar(home, new LicenseMain.TempModule());
    moduleJar(home, new LicenseMain.PlainModule());

    // no license installed
    TestHome.Run run = home.solaris("-licenses");
    assertTrue(run.out, run.out.contains("No licenses installed"));

    // -postInstall gives a temporary license to tempModule only
    run = home.solaris("-postInstall");
    assertEquals(run.out, 0, run.exit);
    run = home.solaris("-licenses");
    assertTrue(run.out, run.out.contains("tempModule: temporary, hostId "));
    assertTrue(run.out, run.out.contains("[ok]"));
    // Only tempModule allows a temporary license, so plainModule must not be listed at all.
    assertFalse(run.out, run.out.contains("plainModule"));

    // isLicensed() with it, without it, and with licenses that are refused
    String out = home.solaris("tridium.nre.LicenseMain").out;
    String[] lines = {
      "installed: temp=true", "none: temp=false", "otherHost: temp=false", "expired: temp=false",
      "notRenewed: temp=false", "farExpiry: temp=false", "notAllowed: temp=false", "reinstalled: temp=true" };
    // Every line ends in plain=false: plainModule is never licensed, even when notAllowed names it
    // in the file.
    for(int i=0; i<lines.length; ++i)
      assertTrue(out, out.contains(lines[i] + " plain=false"));
  }

  @Test
  public void noLicenseForAnUnknownHostId() throws Exception
  {
    TestHome home = new TestHome();
    home.natives = home.home();  // no native library: the host id is "unknown"
    moduleJar(home, new LicenseMain.TempModule());
    TestHome.Run run = home.solaris("-postInstall");
    assertTrue(run.out, run.out.contains("No temporary licenses: unknown host id"));
    assertFalse(home.file("nre/lib/licenses.properties").exists());

    // A license for the host id "unknown", expiring one day (86400000 ms) from now, is listed but
    // marked as refused.
    home.write("nre/lib/licenses.properties", "tempModule=unknown," + (System.currentTimeMillis() + 86400000L) + "\n");
    run = home.solaris("-licenses");
    assertTrue(run.out, run.out.contains("tempModule: temporary, hostId unknown, expires "));
    assertTrue(run.out, run.out.contains("[Unknown host id]"));
  }

  /** A jar in nre/modules with the module's manifest; the class stays on the classpath. */
  static void moduleJar(TestHome home, Module m) throws Exception
  {
    Manifest manifest = new Manifest();
    Attributes a = manifest.getMainAttributes();
    a.putValue(Attributes.NIAGARA_MODULE_NAME, m.getName());
    a.putValue(Attributes.NIAGARA_MODULE_RELEASE, m.getRelease().toString());
    a.putValue(Attributes.NIAGARA_MODULE_DEPENDENCIES, "");
    a.putValue(Attributes.NIAGARA_MODULE_CLASS, m.getClass().getName());
    a.putValue(Attributes.NIAGARA_MODULE_NAMESPACE, m.getNamespace());
    // The jar takes its name from the module's getJarFileName and holds a single entry, the
    // manifest under Manifest.NAME.
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(home.file("nre/modules/" + m.getJarFileName())));
    zip.putNextEntry(new ZipEntry(Manifest.NAME));
    manifest.write(zip);
    zip.close();
  }
}
