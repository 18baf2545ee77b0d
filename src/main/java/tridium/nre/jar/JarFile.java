// SKELETON: to be written
package tridium.nre.jar;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.ZipFile;

import tridium.nre.Release;

public class JarFile extends ZipFile
{
  public JarFile(File file) throws IOException { super(file); }
  public File getFile() { throw new UnsupportedOperationException(); }
  public String getAbsolutePath() { throw new UnsupportedOperationException(); }
  public boolean isNiagaraModule() { throw new UnsupportedOperationException(); }
  public String getNiagaraModuleName() { throw new UnsupportedOperationException(); }
  public Release getNiagaraModuleRelease() { throw new UnsupportedOperationException(); }
  public String getNiagaraModuleDependencies() { throw new UnsupportedOperationException(); }
  public String getNiagaraModuleClass() { throw new UnsupportedOperationException(); }
  public String getNiagaraModuleNamespace() { throw new UnsupportedOperationException(); }
  public String[] getVisibleDirs() { throw new UnsupportedOperationException(); }
  public boolean isVisible(String path) { throw new UnsupportedOperationException(); }
  public void getChildrenZipEntries(String dirPath, Hashtable h) { throw new UnsupportedOperationException(); }
  public Manifest getManifest() { throw new UnsupportedOperationException(); }
}
