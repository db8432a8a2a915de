/*
 * Remembers a file and its last-modified time at creation so callers can tell whether the file has
 * changed since.
 */
package zero.assemble.flow.util;

import java.io.File;
import java.io.Serializable;

public class FileCacheEntry implements Serializable {

	private static final long serialVersionUID = -5847399987924678514L;

	private long timestamp = 0L;

	private File file = null;

	protected FileCacheEntry(File file) {
		this.file = file;

		if (file != null) {
			timestamp = file.lastModified();
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isUpdated() {
		return timestamp != file.lastModified();
	}

	/**
	 * A different file always counts as updated. For the same file, any change in modification
	 * time counts; a deleted file reports 0.
	 */
	public boolean isUpdated(File file) {
		boolean result = true;

		if (file.equals(this.file)) {
			result = (timestamp != file.lastModified());
		}

		return result;
	}

	public File getFile() {
		return file;
	}
}
