/*
 * Describes the target of an outbound HTTP connection: host, addresses, protocol, proxy use,
 * connect timeout and Host header value.
 */
package zero.network.vendor.http.channel.outbound;

import java.net.InetSocketAddress;

/** Where an outbound HTTP connection goes. */
public interface HttpAddress {
	String getHostname();
	boolean isForwardProxy();
	int getConnectTimeout();
	InetSocketAddress getLocalAddress();
	InetSocketAddress getRemoteAddress();
	String getProtocol();
	String getHostHeaderValue();
}
