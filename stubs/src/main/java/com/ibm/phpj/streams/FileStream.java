/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.streams;

import java.io.InputStream;

/** An open stream of a stream type. */
public class FileStream {
	private final String name;
	private final String mode;
	private final InputStream in;

	FileStream(String name, String mode, InputStream in) {
		this.name = name;
		this.mode = mode;
		this.in = in;
	}

	public String getName() { return name; }

	public String getMode() { return mode; }

	public InputStream getInputStream() { return in; }
}
