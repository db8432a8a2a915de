package zero.core.utils.file;

import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Maintains a reference count of locks acquired.
 * 
 * This is called from the attemptFileLock and close methods of the locking file input/output
 * stream extensions.
 * 
 * If the lock count for a file drops to 0, then the lock is released if possible and the entry is
 * removed.
 * 
 * Call {@link #updateLockCount(String, FileLock, boolean)} to register a newly acquired File Lock or
 * to increment the count of an existing one. Call
 * {@link #decrementLockAndReleaseIfPossible(String, boolean)} to decrease the lock count.
 * 
 * Synchronous access to the File Lock Map and methods would ensure atomic behavior
 * 
 */
public class InternalFileLock {
	/**
	 * Used both as the logger name and as the source class passed to every LogHelper call.
	 */
	private static final String CLASS_NAME = InternalFileLock.class.getCanonicalName();

	private static Logger _logger = Logger.getLogger(CLASS_NAME);

	/*
	 * this needs to be a synchronized map for thread safety
	 */
	private static Map<String, InternalFileLockHolder> fileLocksMap = new Hashtable<String, InternalFileLockHolder>(
			11);

	/**
	 * Not instantiable; all members are static.
	 */
	private InternalFileLock() {
	}

	/**
	 * Checks if the specified resource is locked by this VM - that is, whether the current VM holds
	 * an entry for this resource in the lock reference count map.
	 * 
	 * The lock reference count map is checked here.
	 * 
	 * @param name
	 *            path of the resource
	 * @return true if the resource is registered as locked by this VM
	 */
	public synchronized static boolean isResourceLockedByThisVM(String name) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isResourceLockedByThisVM", "ENTRY: name:{0}",
					new Object[] { name });
		}
		// Presence of a key is the only test; an entry whose counts have both dropped to zero has
		// already been removed, so a present key means at least one hold was registered.
		boolean exists = fileLocksMap.containsKey(name);

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isResourceLockedByThisVM",
					"EXIT: name:{0} exists:{1}", new Object[] { name, exists });
		}
		return exists;
	}

	/**
	 * Have we acquired "SHARED" reference.
	 * 
	 * @param name
	 *            path of the resource
	 * @return true if lock has been acquired as SHARED.
	 */
	protected synchronized static boolean isLockedShared(String name) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isLockShared", "ENTRY: name:{0}",
					new Object[] { name });
		}
		// A name with no entry is reported as not shared, the same as an entry with a zero shared
		// count.
		InternalFileLockHolder holder = fileLocksMap.get(name);
		if (null != holder) {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isLockShared",
						"EXIT: size:{0} returnValue:{1}",
						new Object[] { holder.getSharedCount(), (holder.getSharedCount() > 0) });
			}
			return (holder.getSharedCount() > 0);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isLockShared",
					"EXIT: returnValue:{0}", new Object[] { false });
		}
		return false;
	}

	/**
	 * Have we acquired "EXCLUSIVE" reference.
	 * 
	 * @param name
	 *            path of the resource
	 * @return true if lock has been acquired as EXCLUSIVE
	 */
	protected synchronized static boolean isLockExclusive(String name) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isLockExclusive", "ENTRY: name:{0}",
					new Object[] { name });
		}
		// A name with no entry is reported as not exclusive.
		InternalFileLockHolder holder = fileLocksMap.get(name);
		if (null != holder) {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isLockExclusive",
						"EXIT: size:{0} returnValue:{1}",
						new Object[] { holder.getExclusiveCount(), (holder.getExclusiveCount() > 0) });
			}
			return (holder.getExclusiveCount() > 0);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isLockExclusive",
					"EXIT: returnValue:{0}", new Object[] { false });
		}
		return false;
	}

	/**
	 * Decrements the reference count "held" against a lock and, if the lock count drops to 0,
	 * releases the lock previously acquired if possible.
	 * 
	 * @param name
	 *            path of the resource
	 * @param shared
	 *            is the lock we "released" a SHARED lock
	 * @throws IOException
	 */
	protected synchronized static void decrementLockAndReleaseIfPossible(String name,
			boolean shared) throws IOException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "decrementLockAndReleaseIfPossible",
					"ENTRY: name:{0} shared: {1}", new Object[] { name, shared });
		}
		// The name must have been registered through updateLockCount first; with no entry, holder
		// is null and the decrement below throws NullPointerException.
		InternalFileLockHolder holder = fileLocksMap.get(name);
		// Decrement the lock count
		if (shared) {
			holder.decrementSharedCount();
			int currentSharedCount = holder.getSharedCount();

			// A negative count means more decrements than increments for this name; it is logged
			// but not corrected, and the entry is still removed below.
			if (currentSharedCount < 0) {
				// Log an error when the shared count goes below 0
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME,
						"decrementLockAndReleaseIfPossible", "CWPZC1151E", new Object[] {
								currentSharedCount, name });
			}
		} else {
			holder.decrementExclusiveCount();
			int currentExclusiveCount = holder.getExclusiveCount();

			if (currentExclusiveCount < 0) {
				// Log an error when the exclusive count goes below 0
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME,
						"decrementLockAndReleaseIfPossible", "CWPZC1152E", new Object[] {
								currentExclusiveCount, name });
			}
		}
		// If the lockcount on a file is zero, then remove the
		// map entry
		if (holder.getSharedCount() <= 0 && holder.getExclusiveCount() <= 0) {
			// Only the first registration stores a FileLock, so this is the lock taken by the
			// stream that created the entry, whichever stream closes last.
			FileLock lock = holder.getFileLock();
			boolean isValid = false;
			if (null != lock) {
				try {
					// Any release failure is swallowed so that the map entry is still removed;
					// isValid afterwards records whether the lock was actually dropped.
					lock.release();
					// A shared lock has a channel of its own (LockingFileInputStream), closed with it.
					if (shared) {
						lock.channel().close();
					}
				} catch (Throwable t) {
					// Failures to release the lock are ignored
				}
				isValid = lock.isValid();
			}
			// Removal happens even when the lock is null or release failed, so the next attempt
			// for this name starts a fresh entry.
			fileLocksMap.remove(name);
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME,
						"decrementLockAndReleaseIfPossible",
						"released lock and removed from map. isValid:{0}", isValid);
			}

		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "decrementLockAndReleaseIfPossible",
					"EXIT: name:{0} shared: {1}", new Object[] { name, shared });
		}
	}

	/**
	 * increment lock reference. Add entry to map if a new lock has been acquired
	 * 
	 * @param name
	 *            path of the resource
	 * @param lock
	 *            used to initialise a new map entry for a file lock
	 * @param shared
	 *            is this a SHARED lock Increment "holds" against the specified resource.
	 */
	protected synchronized static void updateLockCount(String name, FileLock lock, boolean shared) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "updateLockCount", "ENTRY: name:{0} shared {1}",
					new Object[] { name, shared });
		}
		InternalFileLockHolder holder = null;
		// Calls a synchronized static method of the same class while already holding the class
		// lock, which is allowed because Java monitors are reentrant.
		if (isResourceLockedByThisVM(name)) {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "updateLockCount",
						"name:{0} from cache", new Object[] { name });
			}
			// For an existing entry the passed lock is ignored; callers incrementing a shared hold
			// pass null here.
			holder = fileLocksMap.get(name);
		} else {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "updateLockCount",
						"name:{0} new entry", new Object[] { name });
			}
			// A new entry keeps the given lock even when it is null, in which case the later
			// release step skips it.
			holder = new InternalFileLockHolder(lock);
			fileLocksMap.put(name, holder);
		}
		if (shared) {
			holder.incrementSharedCount();
		} else {
			holder.incrementExclusiveCount();
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "updateLockCount",
					"EXIT: name:{0} shared:{1}", new Object[] { name, shared });
		}
	}

	/**
	 * Releases and removes all locks already acquired by this VM.
	 */
	public synchronized static void clearFileLocksMap() throws IOException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "clearFileLocksMap", "ENTRY: map:{0}",
					fileLocksMap);
		}
		// Assumes every holder has a non-null lock; an entry created with a null lock throws
		// NullPointerException here.
		for (InternalFileLockHolder holder : fileLocksMap.values()) {
			FileLock lock = holder.getFileLock();

			/*
			 * Only locks that are still valid are released. A FileLock stays valid until it is
			 * released, its channel is closed or the VM shuts down; invalid locks are simply
			 * dropped from the map below.
			 */
			if (lock.isValid()) {
				// An IOException from release stops the loop, leaves the remaining locks held and
				// leaves the map uncleared.
				lock.release();
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "clearFileLocksMap",
							"lock valid after release:{0}", lock.isValid());
				}
			}
		}
		// All locks should be invalid if we have released all - clear the map.
		fileLocksMap.clear();

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "clearFileLocksMap",
					"EXIT:  map:{0}", fileLocksMap);
		}
	}

	@Override
	public synchronized String toString() {
		return fileLocksMap.toString();
	}
}
