package zero.core.cfadapter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * A buffered Writer that encodes characters with a cached Charset and writes
 * the bytes to an OutputStream.
 * </p>
 */
public class OutputStreamWriter extends Writer {

  /** The default character encoding to use when writing out a stream */
  public static final String DEFAULT_CHARSET_ENCODING = "UTF-8";

  /**
   * <p>
   * This is the charset cahce.
   * </p>
   */
  protected static Map<String, Charset> charSetCache =
      Collections.synchronizedMap(new HashMap<String, Charset>());
  static {
    // The default is cached up front so that the fallback in retrieveCharset always finds it.
    Charset defaultCharset = Charset.forName(DEFAULT_CHARSET_ENCODING);
    charSetCache.put(DEFAULT_CHARSET_ENCODING, defaultCharset);
  }

  /**
   * <p>
   * This is the current Charset object for the stream.
   * </p>
   */
  protected Charset charSet;

  /** The destination OutputStream */
  protected OutputStream out;

  /** The write buffer */
  protected char[] cbuf;

  /** The buffer's posistion */
  protected int pos;

  /** The write buffer's size */
  protected static final int BUFFERSIZE = 4096;

  /**
   * <p>
   * This is the constructor. It builds an OutputStreamWriter that writes in the
   * default encoding to the destination OutputStream.
   * </p>
   * 
   * @param out
   *            The destination OutputStream.
   */
  public OutputStreamWriter(OutputStream out) {

    this(out,DEFAULT_CHARSET_ENCODING);
  }

  /**
   * <p>
   * This is the constructor. It builds an OutputStreamWriter that writes in the
   * given character encoding to the destination OutputStream.
   * </p>
   * 
   * @param out
   *            The destination OutputStream.
   * @param csn
   *            The character encoding in which the content is to be written.
   */
  public OutputStreamWriter(OutputStream out, String csn) {

    super();

    this.out = out;
    cbuf = new char[BUFFERSIZE];
    pos = 0;
    // A null encoding name means UTF-8.
    if (csn != null)
      charSet = retrieveCharset(csn);
    else
      charSet = retrieveCharset(DEFAULT_CHARSET_ENCODING);
  }

  /**
   * <p>
   * Closes the stream, after first flushing it.
   * </p>
   * 
   * @throws IOException
   *             If the flush() or close() method(s) in the destination
   *             OutputStream throws an IOException.
   */
  public void close() throws IOException {

    if (pos > 0)
      flush();

    out.close();
  }

  /**
   * <p>
   * Encodes the buffered characters and writes them to the destination
   * OutputStream.
   * </p>
   * 
   * @throws IOException
   *             If the destination OutputStream's write() method throws an
   *             IOException.
   */
  public void flush() throws IOException {

    // Nothing buffered
    if (pos < 1)
      return;

    CharBuffer charBuff = CharBuffer.wrap(cbuf,0,pos);
    // The buffer is marked empty before encoding, so its contents are dropped even if the write
    // below fails.
    pos = 0;
    ByteBuffer byteBuffer = charSet.encode(charBuff);
    out.write(byteBuffer.array(), 0, byteBuffer.limit());
  }

  /**
   * <p>
   * Writes the specified portion of a character array to this OutputStreamWriter.
   * </p>
   * @param cbuf
   *            Source character array
   * @param off
   *            Offset into the source array from which characters will be read
   * @param len
   *            Number of characters to read from the source array
   * @throws IOException
   *             If an IOException occurs.
   * @see Writer#write(char[], int, int)
   */
  public void write(char[] cbuf, int off, int len) throws IOException {

    if (len < 1)
      return;

    // Data that leaves the buffer not yet full is copied directly. With pos 4000 and len 96 the
    // sum is 4096, not less, so it takes the loop and flushes.
    if ((pos + len) < BUFFERSIZE) {

      for (int i =0; i < len; i ++) {
        this.cbuf[pos++] = cbuf[off++];
      }
      return;
    }
    
    // Fill the buffer piecewise, flushing each time it becomes full.
    while (true) {
      // Example: with pos 100 and len 5000, 3996 chars are copied and flushed, then 1004 are
      // copied and the method returns with pos 1004.
      int limit = len;
      if ((limit) > (BUFFERSIZE - pos)) {
        limit = BUFFERSIZE - pos;
      }
      for (int i = 0; i < limit; i ++) {
        this.cbuf[pos++] = cbuf[off++];
      }
      if (pos < BUFFERSIZE)
        return;

      flush();
      len -= limit;
    }

  }

  /**
   * An unknown or unsupported name falls back to UTF-8 without error. Such names are never cached,
   * so each use calls forName again.
   */
  private Charset retrieveCharset(String charsetName) {
    Charset result = charSetCache.get(charsetName);
    if (null == result) {
      try {
        result = Charset.forName(charsetName);
        /*
         * Only supported charsets reach the cache.
         */
        charSetCache.put(charsetName, result);
      } catch (Exception e) {
        /*
         * Fall back to the default charset.
         */
        result = charSetCache.get(DEFAULT_CHARSET_ENCODING);
      }
    }
    return result;
  }

}
