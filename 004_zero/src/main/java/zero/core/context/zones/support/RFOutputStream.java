package zero.core.context.zones.support;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.logging.Logger;

/**
 * A random access file output stream. This enable the writing to different
 * places of a file
 *
 *
 */
public class RFOutputStream extends OutputStream {

    // For logging
    public static final String CLASS_NAME = RFOutputStream.class
            .getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    protected RandomAccessFile rfile;
    /**
     * Bytes written since the last mark(), used by reset to truncate.
     */
    long mark = 0;

    public RFOutputStream(File file) throws FileNotFoundException {
        rfile = new RandomAccessFile(file, "rw");
    }

    @Override
    public void close() throws IOException {
        rfile.close();
    }

    /**
     * Forces file content to disk, not metadata.
     */
    @Override
    public void flush() throws IOException {
        // save the changes to disk
        rfile.getChannel().force(false);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        rfile.write(b, off, len);
        mark += len;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(int b) throws IOException {
        rfile.write(b);
        mark += 1;
    }

    public synchronized void mark(int readlimit) {
        mark = 0;
    }

    public synchronized void reset() throws IOException {
        // truncate the file back to the marked position
        if (mark != 0) {
            // Seeks back to the mark and cuts the file there, dropping everything written after
            // it.
            long curr = rfile.getFilePointer();
            rfile.seek(curr - mark);
            rfile.setLength(rfile.getFilePointer());
            // reset the mark to 0
            mark = 0;
        }
    }
}
