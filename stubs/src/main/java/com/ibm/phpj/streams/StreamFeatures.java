/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.streams;

public class StreamFeatures {
	private boolean read, seek, write;

	public StreamFeatures setRead(boolean read) { this.read = read; return this; }

	public StreamFeatures setSeek(boolean seek) { this.seek = seek; return this; }

	public StreamFeatures setWrite(boolean write) { this.write = write; return this; }

	public boolean canRead() { return read; }
}
