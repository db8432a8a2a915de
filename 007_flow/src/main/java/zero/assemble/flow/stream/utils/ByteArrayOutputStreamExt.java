/*
 * Byte buffer that can hand out the bytes written so far as an input stream.
 */
package zero.assemble.flow.stream.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteArrayOutputStreamExt extends ByteArrayOutputStream
{

  public ByteArrayOutputStreamExt()
  {
    super();
  }

  public ByteArrayOutputStreamExt(int size)
  {
    super(size);
  }

  public ByteArrayInputStream createInputStream()
  {
    // Reads the internal array in place, limited to the count bytes written so far.
    return new ByteArrayInputStream(buf, 0, count);
  }

}
