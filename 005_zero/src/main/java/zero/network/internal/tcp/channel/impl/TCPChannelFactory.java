package zero.network.internal.tcp.channel.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.util.Map;

/**
 * The TCP layer of a chain: opens the listening socket described by a TCP channel's properties
 * (port, hostname, soReuseAddr, inheritedChannel).
 */
public class TCPChannelFactory {

	/**
	 * The caller owns the returned socket and must close it.
	 */
	public ServerSocket bind(Map<?, ?> props) throws IOException {
		Object inherited = props.get("inheritedChannel");
		if (inherited instanceof ServerSocketChannel) {
			// a socket already bound by the launcher; it must be in blocking mode for accept()
			ServerSocketChannel ssc = (ServerSocketChannel) inherited;
			ssc.configureBlocking(true);
			return ssc.socket();
		}
		// port is required: a missing value becomes "null" and throws NumberFormatException.
		int port = Integer.parseInt(String.valueOf(props.get("port")));
		Object host = props.get("hostname");
		ServerSocket ss = new ServerSocket();
		// Address reuse is on unless soReuseAddr is the string "0"; a non-string 0 leaves it on.
		ss.setReuseAddress(!"0".equals(props.get("soReuseAddr")));
		try {
			// Backlog of 128. With no hostname the socket binds the wildcard address.
			ss.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress((String) host, port), 128);
		} catch (IOException e) {
			// Closes the unbound socket so that a failed bind keeps no descriptor open.
			ss.close();
			throw new IOException("unable to listen on " + (host == null ? "" : host) + ":" + port + ": " + e.getMessage(), e);
		}
		return ss;
	}
}
