/*
 * Holds an already acquired file lock together with the channel it was taken on, so one unlock
 * call releases the lock and then closes the channel.
 */
package zero.cli.tasks.concurrent;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class Lock {
    private static final String CLASS_NAME = Lock.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);
    private FileLock lock;
    private FileChannel channel;

    public Lock(FileLock lock, FileChannel channel) {
        this.lock = lock;
        this.channel = channel;
    }

    /**
     * Synchronized so overlapping calls on one instance do not interleave; a null lock or channel
     * is skipped, and any I/O error is ignored.
     */
    public synchronized void unlock() {
        String sourceMethod = "unlock";
        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                "unlock");
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (IOException ex) {
            //ignore
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
