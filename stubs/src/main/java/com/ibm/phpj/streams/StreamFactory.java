/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.streams;

import com.ibm.phpj.xapi.RuntimeServices;

import java.io.InputStream;

public class StreamFactory {
	public static FileStream createInputStreamFileStream(RuntimeServices services, InputStream in, String name,
			ConfigurationOptions options, String mode, StreamContext context, FileStreamTypeBaseImpl type) {
		return new FileStream(name, mode, in);
	}
}
