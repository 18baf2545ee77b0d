// SKELETON: to be written
package tridium.nre.net;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ChunkedInputStream extends FilterInputStream
{
  public ChunkedInputStream(InputStream in) { super(in); throw new UnsupportedOperationException(); }
}
