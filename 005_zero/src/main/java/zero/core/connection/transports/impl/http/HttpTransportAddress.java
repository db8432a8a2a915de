/*
 * Describes one outbound HTTP destination, built from a resource URL, a connect timeout and an
 * optional proxy host and port, and answers the channel layer's questions about it. The
 * constructor parses the resource and, when a proxy host is given, builds a second http URL for
 * the proxy; neither changes afterwards. Host name, protocol and Host header value always come
 * from the target URL. The socket address comes from the proxy when one is set, so a proxied
 * request is sent to the proxy but still names the target.
 */
package zero.core.connection.transports.impl.http;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.vendor.http.channel.outbound.HttpAddress;

public class HttpTransportAddress implements HttpAddress {
	private static final String CLASS_NAME = HttpTransportAddress.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME);

	private URL targetUrl;
	private int connectTimeout;
	private URL proxyURL;

	public HttpTransportAddress(String resource, int connectTimeout,
			String proxyHost, int proxyPort) throws MalformedURLException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportAddress",
					"ENTRY this:{0} resource:{1} connectTimeout:{2} proxyHost:{3} proxyPort:{4}", new Object[] { this, resource, connectTimeout, proxyHost, proxyPort });
		}

		// An unparsable resource or unknown scheme makes URL throw MalformedURLException, which
		// propagates out of the constructor.
		this.targetUrl = new URL(resource);
		this.connectTimeout = connectTimeout;
		
		// A null proxyHost leaves proxyURL null and ignores proxyPort; isForwardProxy and
		// getRemoteAddress read that null as "no proxy".
		if (proxyHost != null) {
			// The proxy is always addressed with the http scheme, whatever the target's scheme.
			this.proxyURL = new URL("http://" + proxyHost + ":" + proxyPort);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportAddress",
					"EXIT this:{0} proxyURL:{1}", new Object[] { this, proxyURL });
		}
	}
	
	public String toString() {
		return targetUrl + "{" + proxyURL + "}";
	}

	// @see zero.network.vendor.http.channel.outbound.HttpAddress#getHostname()
	public String getHostname() {
		String result = targetUrl.getHost();
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHostname",
					"this:{0} result:{1}", new Object[] { this, result });
		}
		return result;
	}
	
	// @see zero.network.vendor.http.channel.outbound.HttpAddress#isForwardProxy()
	public boolean isForwardProxy() {
		boolean result = proxyURL != null;
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isForwardProxy",
					"this:{0} result:{1}", new Object[] { this, result });
		}
		return result;
	}

	// @see zero.network.vendor.http.channel.outbound.HttpAddress#getConnectTimeout()
	public int getConnectTimeout() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectTimeout",
					"this:{0} connectTimeout:{1}", new Object[] { this, connectTimeout });
		}
		return connectTimeout;
	}

	// @see zero.network.vendor.http.channel.outbound.HttpAddress#getLocalAddress()
	public InetSocketAddress getLocalAddress() {
		// No local address is ever supplied; the result is always null.
		InetSocketAddress result = null;
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getLocalAddress",
					"this:{0} result:{1}", new Object[] { this, result });
		}
		return result;
	}

	// @see zero.network.vendor.http.channel.outbound.HttpAddress#getRemoteAddress()
	public InetSocketAddress getRemoteAddress() {
		// If proxy is defined use proxy else use target
		URL url = this.proxyURL != null ? this.proxyURL : this.targetUrl;
		
		int port = url.getPort();
		if (port == -1) port = url.getDefaultPort();
		
		// InetSocketAddress tries to resolve the host name here; on failure the address is left
		// unresolved rather than throwing.
		InetSocketAddress result = new InetSocketAddress(url.getHost(), port);
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getRemoteAddress",
					"this:{0} result:{1}", new Object[] { this, result });
		}
		return result;
	}

	// @see zero.network.vendor.http.channel.outbound.HttpAddress#getProtocol()
	public String getProtocol() {
		String result = targetUrl.getProtocol();
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getProtocol",
					"this:{0} result:{1}", new Object[] { this, result });
		}
		return result;
	}
	
	// @see zero.network.vendor.http.channel.outbound.HttpAddress#getHostHeaderValue()
	public String getHostHeaderValue() {
		 String host = targetUrl.getHost();
		 int port = targetUrl.getPort();
		 
		 if ( port == -1) 
			 port = targetUrl.getDefaultPort();
		 
		 String result = host + ":" + port;
		 
		 if (_logger.isLoggable(Level.FINER)) {
			 LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHostHeaderValue",
					"this:{0} result:{1}", new Object[] { this, result });
		 }
		 return result;
	}

}
