// SKELETON: to be written
package tridium.nre.net;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class ChunkedOutputStream extends FilterOutputStream
{
  public ChunkedOutputStream(OutputStream out, int size) { super(out); throw new UnsupportedOperationException(); }
}
