package zero.core.context.zones.support;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.logging.Logger;

/**
 * A random access file input stream. This enable the reading from different
 * places of a file
 *
 *
 */
public class RFInputStream extends InputStream {

    // For logging
    public static final String CLASS_NAME = RFInputStream.class
            .getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    protected RandomAccessFile rfile;
    protected byte[] marker;
    /**
     * Counts bytes read since the last mark(); reset seeks back by this count.
     */
    long mark = 0;

    /**
     * Default constructor. Open the file in read mode
     *
     * @param file the file to read
     * @throws FileNotFoundException if the file was not found
     */
    public RFInputStream(File file) throws FileNotFoundException {
        rfile = new RandomAccessFile(file, "r");
    }

    @Override
    public int read() throws IOException {
        int b = rfile.read();
        mark += 1;
        return b;
    }

    /**
     * Always reports one byte, even at end of file.
     */
    @Override
    public int available() throws IOException {
        // always reports one byte available
        return 1;
    }

    @Override
    public void close() throws IOException {
        rfile.close();
    }

    /**
     * The read limit is ignored; the mark is the current file position, however far reading goes.
     */
    @Override
    public synchronized void mark(int readlimit) {
        mark = 0;
    }

    @Override
    public boolean markSupported() {
        // we can mark. reset will seek to the current diff
        return true;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int ret = rfile.read(b, off, len);
        if (ret != -1) {
            mark += ret;
        }
        return ret;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);

    }

    @Override
    public synchronized void reset() throws IOException {
        // Does nothing when no bytes were read since the mark.
        if (mark != 0) {
            long curr = rfile.getFilePointer();
            rfile.seek(curr - mark);
            // reset the mark to 0
            mark = 0;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // The long count is cast to int, so very large skips are cut off.
        return rfile.skipBytes((int) n);
    }

    /**
     * @return the rfile
     */
    public RandomAccessFile getRfile() {
        return rfile;
    }

    public void setMarker(byte[] marker) {
        this.marker = marker;
    }

    static class Marker {

        byte[] marker;
        int currMatch = 0;

        public Marker(byte[] marker) {
            this.marker = marker;
        }

        /**
         * On a mismatch, matching falls back to the longest marker prefix that ends at that byte.
         */
        public boolean isReached(byte next) {
            boolean found = false;
            if (next == marker[currMatch]) {
                // continue;
                currMatch++;
                // are we reached the end?
                if (currMatch == marker.length) {
                    found = true;
                }
            } else {
                // reset
                int len = currMatch;
                currMatch = 0;
                for (int k = len - 1; k >= 0 && currMatch == 0; k--) {
                    if (marker[k] != next) {
                        continue;
                    }
                    int j = 0;
                    while (j < k && marker[j] == marker[len - k + j]) {
                        j++;
                    }
                    if (j == k) {
                        currMatch = k + 1;
                    }
                }
            }
            return found;
        }
    }

    /**
     * Reads until the marker or end of file; with rewind the file pointer goes back to the
     * marker's first byte so the next reader sees it, and the count returned excludes the marker.
     */
    public int nextMarker(boolean rewind) throws IOException {
        Marker mrk = new Marker(marker);
        int b;
        int i = -1;
        do {
            b = read();
            i++;
        } while (b != -1 && !mrk.isReached((byte) b));

        if (rewind && b != -1) {
            // rewind
            rfile.seek(rfile.getFilePointer() - marker.length);
            i -= marker.length;
            mark -= marker.length;
        }
        return i;
    }
}
