/*
 * Writes a file through a stream that can hold an exclusive lock on it, counted in
 * InternalFileLock under the stream's path. attemptFileLock takes a non-blocking lock on the whole
 * file through the stream's own channel, refuses if this VM already has any entry for that path,
 * then registers the lock with an exclusive count of 1. close drops that count, which releases the
 * lock and removes the entry once no counts are left, and then closes the stream. close decrements
 * only after a successful attemptFileLock.
 */
package zero.core.utils.file;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Overrides the Standard FileOutputStream to allow file locking. File locking is implemented by using
 * FileLock objects associated with the instance of the file.
 * 
 * Locking entails keeping a count of locks acquired by the current VM referenced against a file name
 * (see {@link InternalFileLock}).
 * 
 * Locks are immediately released if the reference count goes to 0.
 */
public class LockingFileOutputStream extends FileOutputStream {
    private static final String CLASS_NAME = LockingFileOutputStream.class.getCanonicalName();

    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    /**
     * The map key in InternalFileLock is this string as given, so one file opened under two
     * different path strings gets two separate entries.
     */
    private String filename = null;
    private boolean lockObtained = false;

    public LockingFileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
        this.filename = file.getPath();
    }

    public LockingFileOutputStream(File file) throws FileNotFoundException {
        super(file);
        this.filename = file.getPath();
    }

    public LockingFileOutputStream(FileDescriptor fdObj) throws IOException, UnsupportedOperationException {
        super(fdObj);
        throw new UnsupportedOperationException("not supported");
    }

    public LockingFileOutputStream(String filename, boolean append)
            throws FileNotFoundException, IOException {
        super(filename, append);
        this.filename = filename;
    }

    public LockingFileOutputStream(String filename) throws FileNotFoundException, IOException {
        super(filename);
        this.filename = filename;
    }

    public boolean attemptFileLock() throws IOException {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "attemptFileLock", "ENTRY: name:{0}",
                    new Object[] { filename });
        }

        // The lock belongs to this stream's channel, and closing a channel releases its locks, so
        // super.close() in close() ends the lock as well.
        FileChannel channel = getChannel();

        FileLock tryLock = null;
        try {

            // Try to acquire the lock.
            tryLock = channel.tryLock();

            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "attemptFileLock", "obtained lock: {0}", tryLock);
            }
            // Any entry for this path, shared or exclusive, made by any stream in this VM, makes
            // the attempt fail.
            if (InternalFileLock.isResourceLockedByThisVM(filename)) {
                throw new IOException("Resource already locked by this VM");
            }
            if (tryLock == null) {
                throw new IOException("Failed to acquire lock");
            }
        } catch (IllegalStateException ise) {
            // tryLock throws OverlappingFileLockException, an IllegalStateException, when this VM
            // already holds an overlapping lock on the file; it is rethrown as an IOException.
            IOException io = new IOException("Resource already locked");
            io.initCause(ise);
            throw io;
        }

        // After the check above there is no entry for this path, so a new holder with this lock is
        // created and its exclusive count goes from 0 to 1.
        InternalFileLock.updateLockCount(filename, tryLock, false);

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "attemptFileLock", "EXIT: name:{0}",
                    new Object[] { filename });
        }
        lockObtained = true;
        return lockObtained;
    }

    @Override
    public synchronized void close() throws IOException {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "ENTRY: name:{0} this:{1}",
                    new Object[] { filename, this });
        }

        // Without this guard, a stream whose lock attempt failed or was never made would decrement
        // counts it does not own.
        if (lockObtained) {
            // Decrement the lock counter
            InternalFileLock.decrementLockAndReleaseIfPossible(filename, false/* exclusive */);
        }

        // With both fields reset, a second close() skips the decrement.
        filename = null;
        lockObtained = false;
        super.close();

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "EXIT");
        }
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("filename: ")
            .append(filename)
            .append(" ")
            .append(" lockObtained:")
            .append(lockObtained)
            .append(" ").append(super.toString())
            .toString();
    }
}
