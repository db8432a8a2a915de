package zero.cli.tasks.concurrent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * A simple implementation of what could evolve to a Read/Write lock mechanism.
 * 
 */
public class ReadWriteLock {
    private static final String CLASS_NAME = ReadWriteLock.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Get the write lock.
     * <p>
     * There is only one write lock for a given repository.
     * </p>
     * 
     * @param repo - the repository
     * @param timeout - time to wait for the lock in milliseconds
     * @return the write lock
     * @throws TimeOutException if the lock could not be acquired within the timeout
     * @throws InvalidLockException if the lock file could not be created or opened
     */
    public synchronized static Lock writeLock(File repo, long timeout) throws TimeOutException,
        InvalidLockException {
        String sourceMethod = "writeLock";
        long current = System.currentTimeMillis();
        try {
            ToolsUtils.mkdirs(repo);
        } catch (CliException ex) {
            throw new InvalidLockException();
        }
        // The lock file is shared by every caller for this repository; only the holder of an
        // exclusive file lock on it may write.
        File lockFile = new File(repo, ".repo.access");
        try {
            // A false result just means the file already exists, which is fine; only a missing
            // file afterwards is an error.
            if (lockFile.createNewFile()) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "lock file created {0}",
                    new Object[] {lockFile.getAbsolutePath()});
            }
        } catch (IOException ex) {
            // ignored; the existence of the file is checked next
        }
        if (!lockFile.exists())
            throw new InvalidLockException();

        FileLock lock = null;
        FileChannel channel = null;
        boolean printLine = false;
        // Poll for an exclusive lock on this channel's file until it is acquired or the timeout expires
        try {
            // The channel stays open for the lifetime of the returned Lock, which owns both the
            // channel and the file lock.
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
            do {
                try {
                    // tryLock returns null when another process holds the lock, and throws
                    // OverlappingFileLockException when this JVM already holds it; both cases fall
                    // through to the wait below.
                    lock = channel.tryLock();
                    if (lock != null) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "lock file created {0}, current is {1}",
                            new Object[] {lockFile.getAbsolutePath(), Long.valueOf(current)});
                        break;
                    } 
                } catch (OverlappingFileLockException ex) {
                    // already locked
                }
                try {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "file locked, wait");
                    printLine = true;
                    // One dot per second of waiting gives console feedback; printLine records that
                    // a newline is owed once the lock is obtained.
                    System.out.print('.');
                    // An interrupt only cuts this sleep short and is not restored, so the loop
                    // keeps polling until the timeout check stops it.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                // should we time out?
                if (System.currentTimeMillis() - current > timeout) {
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                        sourceMethod, "time expired");
                    throw new TimeOutException();
                }
            } while (true);
        } catch (FileNotFoundException ex) {
            throw new InvalidLockException();
        } catch (IOException ex) {
            throw new InvalidLockException();
        }
        // Ends the line of progress dots before any further console output.
        if (printLine) {
            System.out.println();
        }
        return new Lock(lock, channel);
    }
}
