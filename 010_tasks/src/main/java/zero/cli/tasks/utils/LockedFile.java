package zero.cli.tasks.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Holds a lock on a file through a read-write channel. Calling lock() while a lock is already held
 * reports success without locking again.
 */
public class LockedFile {
	private static final String CLASS_NAME = LockedFile.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	private FileLock _lock;
	private FileChannel _channel;
	private File file;
	
	public LockedFile(File file) {
		this.file = file;
		_lock = null;
	}
	
	public boolean lock() {
		boolean locked = false;
		if (_lock != null) {
			// already locked
			locked = true;
		} else {
			try {
				if (file.isFile()) {
					_channel = new RandomAccessFile(file, "rw").getChannel();
			        // Use the file channel to create a lock on the file.
					try	{
			        	//  Try acquiring the lock without blocking. This method returns
			        	//  null or throws an exception if the file is already locked.
			        	_lock = _channel.tryLock();
			        	if (_lock == null) {
			        		_channel.close();
			        		_channel = null;
			        	}
					} catch (OverlappingFileLockException ex) {
						// File is already locked in this thread or virtual machine
						if (_lock != null) {
							_lock.release();
							_lock = null;
						}
					}
				} else if (file.isDirectory()) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, "lock", "file {0} is a directory, do not lock", ToolsUtils.getPath(file));
					_lock = null;
					locked = true;
				}
				
				if (_lock != null) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, "lock", "Lock obtained on file {0}", ToolsUtils.getPath(file));
					locked = true;
				}
			} catch (IOException ex) {
				// locking failed
			} 
		}
		
		if (!locked) {
			// could not obtain lock
			LogHelper.log(log, Level.FINE, CLASS_NAME, "lock", "Could not obtain lock on file {0}", ToolsUtils.getPath(file));
		}
		
		return locked;
	}
	
	public boolean unlock() {
		boolean result = false;
		if (_lock != null) {
			try {
				_lock.release();
				_lock = null;
				result = true;
			} catch (IOException ex) {
				// exception while releasing lock
				ex.printStackTrace();
			} finally {
				// The channel is closed even when release fails. In that case _lock stays set and
				// the result stays false.
				if (_channel != null) {
					try {
						_channel.close();
					} catch (IOException ex) {
						// exception while closing channel
					}
				}
			}
		} else {
			// there was no lock, return success
			result = true;
		}
		return result;
	}
	
	public boolean delete() {
		boolean result = false;
		// Deletion is only attempted after a successful unlock. The result is false if either step
		// fails.
		if (unlock()) {
			result |= file.delete();
		}
		return result;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}
	
}
