package zero.core.utils.file;

import java.nio.channels.FileLock;

/**
 * Internal "holder" of individual file lock and the count that it has been referenced.
 */
public class InternalFileLockHolder {

	/**
	 * Counts start at zero; each increment must be matched by one decrement before
	 * InternalFileLock drops the entry.
	 */
	private int		sharedCount		= 0;
	private int		exclusiveCount	= 0;
	/**
	 * Set once at construction and never replaced, so one holder keeps the lock from its first
	 * registration.
	 */
	private FileLock fileLock		= null;
	
	/**
	 * Initialise a new holder using the file lock.
	 * @param fileLock
	 */
	public InternalFileLockHolder(FileLock fileLock) {
		this.fileLock = fileLock;
	}
	
	/**
	 * Increment held shared count lock reference.
	 */
	public void incrementSharedCount() {
		sharedCount++;
	}

	/**
	 * Decrement held shared lock reference
	 */
	public void decrementSharedCount() {
		// No lower bound is enforced; InternalFileLock logs when the value goes below zero.
		sharedCount--;
	}

	/**
	 * Obtain current shared reference counter.
	 * @return shared lock held count for this file lock.
	 */
	public int getSharedCount() {
		return sharedCount;
	}

	/**
	 * Increment exclusive lock reference.
	 */
	public void incrementExclusiveCount() {
		exclusiveCount++;
	}

	/**
	 * Decrement held exclusive lock reference.
	 */
	public void decrementExclusiveCount() {
		exclusiveCount--;
	}

	/**
	 * Obtain current exclusive lock reference.
	 * @return exclusive lock held count for this file lock.
	 */
	public int getExclusiveCount() {
		return exclusiveCount;
	}

	/**
	 * Obtain File Lock for this holder.
	 * @return file lock
	 */
	public FileLock getFileLock() {
		return fileLock;
	}

	@Override
	public String toString() {
		return new StringBuilder()
			.append("fileLock:")
			.append(fileLock)
			.append(" ")
			.append("exclusiveCount: ")
			.append(exclusiveCount)
			.append(" ")
			.append("sharedCount: ")
		.append(sharedCount).toString();
	}
}
