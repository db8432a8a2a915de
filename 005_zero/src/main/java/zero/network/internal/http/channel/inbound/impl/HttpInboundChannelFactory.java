package zero.network.internal.http.channel.inbound.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.vendor.channel.Channel;

/**
 * The HTTP layer of inbound chains: makes one HttpInboundLink per accepted connection and
 * writes the access log when an HTTP channel has loggingDisable=false and accessLogFileName.
 */
public class HttpInboundChannelFactory {

	private static final String CLASS_NAME = HttpInboundChannelFactory.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private final Map<String, Writer> accessLogs = new HashMap<String, Writer>();

	/**
	 * @param props the HTTP channel's properties (persistTimeout, readTimeout in seconds, access log)
	 * @param app the application channel that serves the requests
	 */
	public HttpInboundLink createLink(Socket socket, String scheme, Map<?, ?> props, Channel app) throws IOException {
		return new HttpInboundLink(this, socket, scheme, props, app);
	}

	void accessLog(Map<?, ?> props, String line) {
		Object file = props.get("accessLogFileName");
		// Logging is on only when loggingDisable is exactly "false"; if the property is missing,
		// nothing is logged.
		if (file == null || !"false".equals(props.get("loggingDisable"))) {
			return;
		}
		// One lock guards the map and the writes, so lines from concurrent connections never
		// interleave and each file is opened once.
		synchronized (accessLogs) {
			try {
				Writer w = accessLogs.get(file);
				if (w == null) {
					File f = new File((String) file);
					if (f.getParentFile() != null) {
						f.getParentFile().mkdirs();
					}
					// Append mode keeps earlier entries. The writer stays open until destroy().
					w = new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8");
					accessLogs.put((String) file, w);
				}
				w.write(line + System.lineSeparator());
				// Each line is flushed so the file is current even if destroy() is never called.
				w.flush();
			} catch (IOException e) {
				// A failed open puts nothing in the map, so the next line tries to open the file
				// again.
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "accessLog", "unable to write the access log " + file, e);
			}
		}
	}

	public void destroy() {
		synchronized (accessLogs) {
			for (Writer w : accessLogs.values()) {
				try {
					w.close();
				} catch (IOException e) {
					// nothing more to write
				}
			}
			// Cleared so a later accessLog opens the file again instead of using a closed writer.
			accessLogs.clear();
		}
	}
}
