/*
 * Holds the request line of one HTTP request (method, path, query and version) on top of the
 * header store of HttpBaseMessageImpl. It also derives the virtual host and port from the Host
 * header and parses cookies out of the Cookie headers. The inbound link calls setMethod,
 * setRequestURL and setVersion from the parsed request line, then appends the headers. The
 * outbound link reads method, path and query back to build the line it sends.
 */
package zero.network.internal.http.channel.impl;

import java.util.ArrayList;
import java.util.List;

import zero.core.cookie.Cookie;
import zero.network.vendor.genericbnf.exception.UnsupportedMethodException;
import zero.network.vendor.http.channel.HttpRequestMessage;

/** An HTTP request line and its headers. */
public class HttpRequestMessageImpl extends HttpBaseMessageImpl implements HttpRequestMessage {

	// canonical spelling of common request header names, so /request/headers/in/<Name> does not
	// depend on the case a client used
	private static final String[] KNOWN = ("Accept Accept-Charset Accept-Encoding Accept-Language "
			+ "Authorization Cache-Control Connection Content-Encoding Content-Language Content-Length "
			+ "Content-Type Cookie Date Expect From Host If-Match If-Modified-Since If-None-Match If-Range "
			+ "If-Unmodified-Since Keep-Alive Max-Forwards Origin Pragma Proxy-Authorization Range Referer "
			+ "TE Trailer Transfer-Encoding Upgrade User-Agent Via Warning X-Forwarded-For "
			+ "X-Forwarded-Host X-Forwarded-Proto X-Method-Override X-Requested-With").split(" ");

	private String scheme;
	private String method = "GET";
	private String uri = "/";
	private String query;
	private String version = "HTTP/1.1";

	public HttpRequestMessageImpl(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * Does a linear, case-insensitive scan of KNOWN and returns the listed spelling, so
	 * "content-type" becomes "Content-Type". A name not in the list comes back unchanged, so
	 * "X-Custom" stays as given.
	 */
	public static String canonicalName(String name) {
		for (String k : KNOWN) {
			if (k.equalsIgnoreCase(name)) {
				return k;
			}
		}
		return name;
	}

	public String getScheme() {
		return scheme;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) throws UnsupportedMethodException {
		// Only token characters are accepted, so "GET" passes while "", "GE T" or null throw. On a
		// throw the previous method, "GET" by default, is kept.
		if (method == null || method.isEmpty() || !method.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
			throw new UnsupportedMethodException("invalid method: " + method);
		}
		this.method = method;
	}

	public String getRequestURI() {
		return uri;
	}

	public String getQueryString() {
		return query;
	}

	/** Takes a request target: a path with optional query, or an absolute URL. */
	public void setRequestURL(String url) {
		int schemeEnd = url.indexOf("://");
		if (!url.startsWith("/") && schemeEnd > 0) {
			int pathStart = url.indexOf('/', schemeEnd + 3);
			url = pathStart < 0 ? "/" : url.substring(pathStart);
		}
		int q = url.indexOf('?');
		uri = q < 0 ? url : url.substring(0, q);
		// A target ending in "?" gives an empty query rather than null; "/a?" gives uri "/a" and
		// query "".
		query = q < 0 ? null : url.substring(q + 1);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setTransferEncoding(String encoding) {
		setHeader("Transfer-Encoding", encoding);
		// A message framed by chunks keeps no Content-Length, so the two framing headers never
		// both remain.
		removeHeader("Content-Length");
	}

	private String[] hostAndPort() {
		String host = getHeaderAsString("Host");
		if (host == null || host.trim().isEmpty()) {
			return null;
		}
		host = host.trim();
		int colon = host.lastIndexOf(':');
		// A colon before the last "]" belongs to an IPv6 literal. So "[::1]" has no port,
		// "[::1]:8080" gives "[::1]" and "8080", and "example.org" gives the host and null.
		if (colon < 0 || colon < host.lastIndexOf(']')) {
			return new String[] { host, null };
		}
		return new String[] { host.substring(0, colon), host.substring(colon + 1) };
	}

	public String getVirtualHost() {
		String[] hp = hostAndPort();
		return hp == null ? null : hp[0];
	}

	public int getVirtualPort() {
		String[] hp = hostAndPort();
		try {
			// Gives -1 when there is no Host header, no port, or a port that is not a number, as
			// in "h:abc".
			return hp == null || hp[1] == null ? -1 : Integer.parseInt(hp[1]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Parses every Cookie header: "a=1; b=2". Attributes of old-style cookies ($Version, $Path,
	 * $Domain) are skipped and quotes around a value are removed.
	 */
	public List<Cookie> getAllCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (String header : getHeaderStringValues("Cookie")) {
			for (String pair : header.split(";")) {
				// A pair without "=" yields its name with an empty value. "a=1; $Path=/; b=\"x\""
				// yields a=1 and b=x.
				int eq = pair.indexOf('=');
				String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
				if (name.isEmpty() || name.startsWith("$")) {
					continue;
				}
				String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
				// The length check keeps a value made of a single quote character as it is.
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				cookies.add(new Cookie(name, value));
			}
		}
		return cookies;
	}

	public String toString() {
		// Rebuilds the request line, which the inbound link puts into its failure log message.
		return method + " " + uri + (query == null ? "" : "?" + query) + " " + version;
	}
}
