/*
 * Wraps a stream so its bytes can be read a second time. Until rewind is called, every byte
 * returned is also copied into an in-memory buffer. rewind then replaces the source with that
 * buffer followed by whatever the wrapped stream has not yet delivered. Only one rewind is
 * allowed, and after it nothing more is buffered.
 */
package zero.assemble.flow.stream.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

public class RewindableInputStream extends InputStream
{

  public RewindableInputStream(InputStream in)
  {
    this.in = in;
  }

  private InputStream in = null;
  private boolean rewind = false;
  private boolean completeFlag = false;

  /**
   * Starts at 32 KiB and grows as needed, so everything read before rewind stays in memory.
   */
  private ByteArrayOutputStreamExt buffer = new ByteArrayOutputStreamExt(32 * 1024);

  @Override
  public int read() throws IOException
  {
    if (rewind)
    {
      return in.read();
    }
    else
    {
      int result = in.read();
      if (result >= 0)
      {
        buffer.write(result);
      }
      else if (result == -1)
      {
        completeFlag = true;
      }
      return result;
    }
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (rewind)
    {
      return in.read(b, off, len);
    }
    else
    {
      int result = in.read(b, off, len);
      // A zero-byte read copies nothing and is not treated as end of stream.
      if (result > 0)
      {
        buffer.write(b, off, result);
      }
      else if (result == -1)
      {
        completeFlag = true;
      }
      return result;
    }

  }

  @Override
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  @Override
  public void close() throws IOException
  {
    in.close();
  }

  public void rewind() throws IOException
  {
    if (rewind)
      throw new IOException("Cannot rewind more than once");

    rewind = true;
    buffer.flush();
    InputStream bufferStream = buffer.createInputStream();
    // Once end of stream has been seen, the wrapped stream has nothing left, so it is closed and
    // only the buffered copy is replayed.
    if (completeFlag)
    {
      in.close();
      in = bufferStream;
    }
    else
    {
      in = new SequenceInputStream(bufferStream, in);
    }
  }

}
