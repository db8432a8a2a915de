package zero.core.cfadapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * 
 * Wraps output streams to place temporary data into a file.
 * 
 */
public class RequestDataFileOutputStream extends FileOutputStream {

  private static final String CLASS_NAME = RequestDataFileOutputStream.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.cfadapter.messages");
	public static final int defaultLimit = 16 * 1024; // 16K

  /**
   * Limit in bytes, applied only when useLimit is true.
   */
  protected int limit = defaultLimit;
  protected OutputStream sourceOS = null;
  protected int written = 0;
  protected boolean write2source = true;
  protected boolean useLimit = false;


  /**
   * Constructor with a file limit
   * 
   * @param file
   *            the file to write to
   * @param limit
   *            the file size limit
   * @throws FileNotFoundException
   */
  public RequestDataFileOutputStream(File file, int limit)
      throws FileNotFoundException {
    this(file);
    this.limit = limit;
  }

  /**
   * Constructor with the default limit
   * 
   * @param file
   *            the file to write to
   * @throws FileNotFoundException
   */
  public RequestDataFileOutputStream(File file) throws FileNotFoundException {
    super(file);
  }


	/**
	 * Write len bytes from the specified byte array starting at offset off to
	 * this file output stream.
	 * 
	 * @see java.io.FileOutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
    // With useLimit set, bytes past the limit are not written to the file, and written counts only
    // the bytes that reached it.
    if (useLimit) {
      if (limit > written + len) {
        super.write(b, off, len);
        written += len;
      } else {
        int num2Write = limit - written;
        if (num2Write > 1) {
          super.write(b, off, num2Write);
          written += num2Write;
        }
      }
    } else {
      super.write(b, off, len);
    }
		// sourceOS receives the full len even when the file received fewer bytes.
		if (write2source && sourceOS != null) {
			sourceOS.write(b, off, len);
		}
	}

	/**
	 * Write the specified byte array to this file output stream.
	 * 
	 * @see java.io.FileOutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Write the specified byte to this file output stream.
	 * 
	 * @see java.io.FileOutputStream#write(int)
	 */
	public void write(int b) throws IOException {
    if (useLimit) {
      if (limit > written + 1) {
        super.write(b);
        written++;
      }
    } else {
      super.write(b);
    }

    if (write2source && sourceOS != null) {
      sourceOS.write(b);
    }
	}


  /**
   * Sets the output stream that written data is also copied to.
   * 
   * @param sourceOS the OutputStream to write to
   */
  public void setSourceOS(OutputStream sourceOS) {
    this.sourceOS = sourceOS;
  }


  /**
   * Closes this file output stream and releases any system resources associated
   * with the stream.
   * 
   * @see java.io.FileOutputStream#close()
   */
  public void close() {
    // IOExceptions are logged as warnings rather than thrown; sourceOS is closed after the file.
    try {
      super.flush();
      super.close();
      if (sourceOS != null) {
        sourceOS.close();
      }
    } catch (IOException e) {
      LogHelper.log(logger, Level.WARNING, CLASS_NAME, "close", 
          "ERROR_CLOSING_OUTPUT_STREAM", e.getMessage(), e);
    }
  }

  /**
   * Indicates if data should still be written to the source OutputStream.
   * 
   * @return boolean true if data still being written to the source, otherwise
   *         wont go.
   * 
   * 
   */
  public boolean isWrite2source() {
    return write2source;
  }


  /**
   * Sets the write flag to send data to the source OutputStream.
   * 
   * @param write2source
   *            set up for writing to the source or not
   * 
   * 
   */
  public void setWrite2source(boolean write2source) {
    this.write2source = write2source;
  }

}
