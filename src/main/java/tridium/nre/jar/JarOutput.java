// SKELETON: to be written
package tridium.nre.jar;

import java.io.File;
import java.io.IOException;

import tridium.nre.Module;

public class JarOutput
{
  public JarOutput(File file) throws IOException { throw new UnsupportedOperationException(); }
  public void zip(Module m) throws IOException { throw new UnsupportedOperationException(); }
  public void zip(String target) throws IOException { throw new UnsupportedOperationException(); }
  public void close() throws IOException { throw new UnsupportedOperationException(); }
}
