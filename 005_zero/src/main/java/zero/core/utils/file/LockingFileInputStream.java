package zero.core.utils.file;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * FileInputStream that can take a shared file lock, reference counted through
 * {@link InternalFileLock}.
 */
public class LockingFileInputStream extends FileInputStream {

    private static final String CLASS_NAME = LockingFileInputStream.class.getCanonicalName();

    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    private String filename = null;
    private boolean lockObtained = false;

    /**
     * Creates a LockingFileInputStream to read from the specified File object.
     * 
     * @param file File object.
     */
    public LockingFileInputStream(File file) throws FileNotFoundException {
        super(file);
        filename = file.getPath();
    }

    /**
     * Not supported; always throws UnsupportedOperationException.
     * 
     * @param fdObj File Descriptor.
     */
    public LockingFileInputStream(FileDescriptor fdObj) throws UnsupportedOperationException {
        super(fdObj);
        // The stream is opened on the descriptor before the throw, since super must run first; the
        // caller never gets the instance to close.
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * Creates a LockingFileInputStream to read from the named file.
     * 
     * @param filename filename
     */
    public LockingFileInputStream(String filename) throws FileNotFoundException, IOException {
        super(filename);
        this.filename = filename;
    }

    /**
     * Make a non-blocking attempt to get the lock
     * 
     * @return true if lock was obtained
     * @throws IOException thrown if lock cannot be obtained
     */
    public boolean attemptFileLock() throws IOException {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "attemptFileLock", "ENTRY: name:{0}",
                    new Object[] { filename });
        }

        // On an IOException this field keeps its previous value.
        lockObtained = _attemptFileLock(filename);

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "attemptFileLock", "EXIT: name:{0} locked:{1}",
                    new Object[] { filename, lockObtained });
        }

        return lockObtained;
    }

    /**
     * Make a non-blocking attempt to get the lock
     * 
     * @return true if lock was obtained
     * @throws IOException thrown if lock cannot be obtained
     */
    private static boolean _attemptFileLock(String filename) throws IOException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "_attemptFileLock", "ENTRY: name:{0}",
                    new Object[] { filename });
        }

        boolean lockObtained = false;

        // single thread this block while checking
        // whether the resource is locked by this vm
        synchronized (filename.intern()) {
            try {
                boolean lockedByThisVM = InternalFileLock.isResourceLockedByThisVM(filename);

                // Check to see if the resource is locked by caller's VM
                // If they have an exclusive lock, then its an error
                // If they only have a shared lock, then add layer
                // and return
                if (!lockedByThisVM) {
                    // Try to acquire the lock. It is taken on a channel of its own, which the last
                    // release closes, so it stays held while any stream of this VM still counts on
                    // it, whichever stream closes first.
                    FileChannel lockChannel = new RandomAccessFile(filename, "r").getChannel();
                    FileLock tryLock = null;
                    try {
                        tryLock = lockChannel.tryLock(0, Long.MAX_VALUE, true);
                    } finally {
                        // without a lock, as when tryLock returns null or throws, the channel goes
                        if (tryLock == null) {
                            lockChannel.close();
                        }
                    }

                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "attemptFileLock", "obtained lock: {0}", tryLock);
                    }
                    // tryLock returns null when another process holds a conflicting lock; this is
                    // reported as an exception rather than false.
                    if (tryLock == null) {
                        throw new IOException("Failed to acquire lock");
                    }
                    InternalFileLock.updateLockCount(filename, tryLock, true);
                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "attemptFileLock", "EXIT: name:{0}",
                                new Object[] { filename });
                    }
                    lockObtained = true;

                } else {

                    // The resource is already locked by this VM, if
                    // it is EXCLUSIVE then we fail
                    if (InternalFileLock.isLockExclusive(filename)) {
                        throw new IOException("Resource already locked by this VM");
                    } else {
                        // Increment the lock count on this Lock
                        InternalFileLock.updateLockCount(filename, null, true);
                        if (_logger.isLoggable(Level.FINER)) {
                            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "attemptFileLock", "EXIT: name:{0}",
                                    new Object[] { filename });
                        }
                        lockObtained = true;
                    }
                }
            } catch (IllegalStateException ise) {
                // FileChannel throws OverlappingFileLockException, an IllegalStateException, when
                // this VM already holds an overlapping lock on the file.
                IOException io = new IOException("Resource already locked");
                io.initCause(ise);
                throw io;
            }

        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "_attemptFileLock", "EXIT: name:{0} locked:{1}",
                    new Object[] { filename, lockObtained });
        }

        return lockObtained;
    }

    @Override
    public synchronized void close() throws IOException {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "ENTRY: name:{0} this:{1}",
                    new Object[] { filename, this });
        }

        // The null check makes a second close skip the decrement, because filename is cleared
        // below.
        if (filename != null) {
            _close(filename, lockObtained);
        }
        filename = null;
        lockObtained = false;
        // The underlying stream is closed after the count has been decremented, and even when this
        // stream took no lock.
        super.close();

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "EXIT");
        }
    }

    public static void _close(String filename, boolean lockObtained) throws IOException {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "_close", "ENTRY: name:{0} this:{1}",
                    new Object[] { filename });
        }

        // single thread this block
        if (lockObtained) {
            // Releasing only when this stream registered a hold keeps the shared count matched to
            // successful attempts.
            synchronized (filename.intern()) {
                // Decrement the lock counter
                InternalFileLock.decrementLockAndReleaseIfPossible(filename, true);
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "_close", "EXIT");
        }
    }

    @Override
    public String toString() {
        return new StringBuilder().append("filename: ").append(filename).append(" ").append(" lockObtained:")
                .append(lockObtained).append(" ").append(super.toString()).toString();

    }
}
