/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** Where the script's output goes; counts the bytes written. */
public class OutputService {
	private final RuntimeServices services;
	private OutputStream out;
	private long size;

	OutputService(RuntimeServices services) { this.services = services; }

	public void setOutputStream(PrintStream stream) {
		size = 0;
		out = stream;
	}

	public OutputStream getStream() {
		return new FilterOutputStream(out) {
			public void write(int b) throws IOException { size++; out.write(b); }
			public void write(byte[] b, int off, int len) throws IOException { size += len; out.write(b, off, len); }
		};
	}

	public int size() {
		services.getRuntimeManager().flush();
		return (int) size;
	}

	public void flush() {
		services.getRuntimeManager().flush();
		if (out != null) {
			try {
				out.flush();
			} catch (IOException e) {
				// the client went away
			}
		}
	}
}
