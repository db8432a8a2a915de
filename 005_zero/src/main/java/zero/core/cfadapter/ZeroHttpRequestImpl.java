/*
 * Wraps an inbound HTTP service context as a request object, so `init` must run before any other
 * method. Header, address and URI queries go straight to the request message or the service
 * context. The body is read through a single `ZeroInputStream` bound in `init`. Parameters are
 * parsed lazily on the first parameter or file-map call and cached in `params`: the query string
 * first, then, for POST or PUT, either a URL-encoded body read from that same stream or a
 * multipart body that `MultipartFormData` reads into the shared `params` and `files` maps.
 */
package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.http.channel.HttpConstants;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.util.http.HttpHeaderUtil;

/**
 * <p>
 * The request object takes in the request data for the servlet engine
 * </p>
 */

public class ZeroHttpRequestImpl {

	private static final String CLASS_NAME = ZeroHttpRequestImpl.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.cfadapter.messages");

	/**
	 * Message for the current request, taken from the service context in `init`.
	 */
	private HttpRequestMessage request;

	private HttpInboundServiceContext isc;

	/**
	 * One stream per request object; `getInputStream` returns this same instance, and form-body
	 * parsing reads from it too.
	 */
	private ZeroInputStream bbis = new ZeroInputStream();

	/**
	 * Stays null until the first parse, so it doubles as the parsed flag; each name maps to its
	 * values in arrival order, query values before body values.
	 */
	private Hashtable<String, String[]> params;

	/**
	 * An immutable empty map unless a multipart body was parsed.
	 */
	private Map<String, Map<String, String>[]> files;

	public void init(HttpInboundServiceContext serviceContext) {
		isc = serviceContext;
		request = isc.getRequest();
		bbis.init(isc);
	}

	public int getContentLength() {
		return request.getContentLength();
	}

	public String getContentType() {
		return request.getHeaderAsString(HttpConstants.HDR_CONTENT_TYPE);
	}

	public ZeroInputStream getInputStream() throws IOException {
		return bbis;
	}

	/**
	 * `getParameterMap` is called only to make sure parsing has happened; only the first value is
	 * returned, so "?a=1&a=2" gives "1".
	 */
	public String getParameter(String name) {
		// aggregate our parameter fields
		getParameterMap();
		String[] val = params.get(name);
		if (val != null)
			return val[0];
		return null;
	}

	/**
	 * Both parts are percent-decoded as UTF-8; a malformed escape such as "%zz" raises
	 * `IllegalArgumentException`, which is logged, the pair is dropped, and parsing carries on.
	 */
	private void addEncodedParam(String label, String value) {
		try {
			label = URLDecoder.decode(label, "UTF-8");
			value = URLDecoder.decode(value, "UTF-8");
			addParam(label, value);
		} catch (UnsupportedEncodingException e) {

			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "addParam",
					"REQUEST_HEADER_DECODE_ERROR", e.getMessage(), e);
		} catch (IllegalArgumentException e) {

			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "addParam",
					"REQUEST_HEADER_DECODE_ERROR", e.getMessage(), e);
		}
	}

	/**
	 * Needs `params` to be non-null. It grows the array by one per value, for example stored ["1"]
	 * plus "2" becomes ["1","2"], so duplicates are kept.
	 */
	void addParam(String label, String value) {
		String[] storedValues = params.get(label);

		String[] newValues;
		if (storedValues != null) {
			newValues = new String[storedValues.length + 1];
			System.arraycopy(storedValues, 0, newValues, 0, storedValues.length);
		} else {
			newValues = new String[1];
		}

		newValues[newValues.length - 1] = value;

		params.put(label, newValues);
	}

	/**
	 * Forces parsing so that `files` has been assigned before it is returned.
	 */
	public Map<String, Map<String, String>[]> getFileMap() {
		if (params == null)
			getParameterMap();
		return files;
	}

	public Map<String, String[]> getParameterMap() {
		// we have already retrieved the parameter data
		if (params != null) {
			// `Hashtable.clone` is shallow, so callers can add or remove keys without touching the
			// cache, but the value arrays are shared.
			return (Map<String, String[]>) params.clone();
		}

		params = new Hashtable<String, String[]>(3);
		files = Collections.emptyMap();

		String queryString = null;

		// Process the query string first
		queryString = getQueryString();

		if (queryString != null) {
			StringTokenizer st = new StringTokenizer(queryString, "&");
			while (st.hasMoreTokens()) {
				String element = st.nextToken();
				int index = element.indexOf("=");
				if (index > -1) {
					String label = element.substring(0, index);
					String value = element.substring(index + 1);
					addEncodedParam(label, value);
				} else {
					// A token with no '=' becomes its own value, so "debug" yields debug=debug;
					// the body loop below gives such tokens an empty value instead.
					addEncodedParam(element, element);
				}
			}
		}

		// The prefix tests below accept parameters after the media type, such as ";
		// charset=ISO-8859-1", and the body charset is taken from them.
		String contentType = getContentType();
		// Process the content body now
		if (getMethod().equals("POST") || getMethod().equals("PUT")) {
			// Url Encoded form posts
			if (contentType != null
					&& contentType.startsWith("application/x-www-form-urlencoded")) {
				// Get the charset
				String charSet = HttpHeaderUtil.getCharacterEncoding(contentType);
				if (charSet == null) {
					charSet = "UTF-8";
				}
				int contentLength = getContentLength();
				// A length of zero or less skips body parsing entirely, leaving only query
				// parameters.
				if (contentLength > 0) {
					try {
						InputStream is = getInputStream();
						// read the whole body
						byte[] myByte = readBody(is, contentLength);
						// An unknown charset name raises `UnsupportedEncodingException`, an
						// `IOException`, which is caught below with the parameters gathered so far
						// kept.
						String postedData = new String(myByte, charSet);

						StringTokenizer st = new StringTokenizer(postedData,
								"&");
						while (st.hasMoreTokens()) {
							String element = st.nextToken();
							// A limit of 2 keeps later '=' in the value: "a=b=c" gives label "a"
							// and value "b=c", and "flag" gives a one-element array.
							String[] items = element.split("=", 2);
							if (items.length > 1) {
								addEncodedParam(items[0], items[1]);
							} else if (items.length == 1) {
								addEncodedParam(items[0], "");
							}
						}
					} catch (IOException e) {
						// A failed or short read is logged and not rethrown; the query-string
						// parameters are still returned.
						LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
								"getParameterMap", "CONNECTION_ERROR",
								e.getMessage(), e);
					}
				}
				// Multi-part file uploads
			} else if (contentType != null
					&& contentType.startsWith("multipart/form-data")) {
				files = new HashMap<String, Map<String, String>[]>(3);
				try {
					MultipartFormData.process(this, params, files);
				} catch (IOException e) {
					// Records a 500 status in the global context only if no status was set before;
					// whatever `MultipartFormData` added before failing stays in the maps.
					if(GlobalContext.zget("/request/status") == null){
						GlobalContext.zput("/request/status", 500);
					}
				}
			}
		}
		return (Map<String, String[]>) params.clone();
	}

	public Enumeration<String> getParameterNames() {
		getParameterMap();
		// Enumerates the live cached table rather than a copy.
		return params.keys();
	}

	public String[] getParameterValues(String name) {
		getParameterMap();
		// Returns the cached array itself, so changing its elements changes later results.
		return params.get(name);
	}

	public String getScheme() {
		return request.getScheme();
	}

	/**
	 * Falls back to the local socket address in textual IP form when the request carries no
	 * virtual host.
	 */
	public String getServerName() {

		String serverName = null;

		serverName = request.getVirtualHost();

		if (serverName == null) {
			serverName = isc.getLocalAddr().getHostAddress();
		}

		return serverName;
	}

	public int getServerPort() {

		int serverPort = -1;

		serverPort = request.getVirtualPort();

		// -1 means the request has no virtual port, so the local listening port is used.
		if (serverPort == -1) {
			serverPort = isc.getLocalPort();
		}

		return serverPort;
	}

	public Cookie[] getCookies() {
		List<Cookie> cookies = request.getAllCookies();
		Cookie[] ca = new Cookie[cookies.size()];
		cookies.toArray(ca);
		return ca;
	}

	public String getHeader(String name) {
		return request.getHeaderAsString(name);
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getHeaderNames() {
		return request.getAllHeaders().elements();
	}

	/**
	 * Errors are printed and null is returned instead of an exception.
	 */
	public ZeroByteBuffer getRawRequestBuffer() {
		ZeroByteBuffer zbb = null;
		try {
			zbb = isc.getRawRequestBodyBuffer();
		} catch (IllegalHttpBodyException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return zbb;
	}

	public int getRemotePort() {
		return isc.getRemotePort();
	}

	public InetAddress getRemoteInetAddress() {
		return isc.getRemoteAddr();
	}

	/**
	 * return the remote host name, or the remote ip address if not set
	 */
	public String getRemoteHostName() {
		// `InetAddress.getHostName` may do a reverse lookup and falls back to the IP text.
		return getRemoteInetAddress().getHostName();
	}

	/**
	 * return the remote host ip address
	 */
	public String getRemoteAddress() {
		return getRemoteInetAddress().getHostAddress();
	}

	public String getVersion() {
		return request.getVersion();
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getHeaders(String name) {
		return request.getHeaderStringValues(name).elements();
	}

	public int getIntHeader(String name) {
		return request.getHeaderAsInteger(name);
	}

	public String getMethod() {
		return request.getMethod();
	}

	/**
	 * Returns the full request URI, the same value as `getRequestURI`.
	 */
	public String getPathInfo() {
		return request.getRequestURI();
	}

	public String getQueryString() {
		return request.getQueryString();
	}

	public String getRequestURI() {
		return request.getRequestURI();
	}

	/**
	 * Reads the given number of bytes from the input stream, growing the
	 * buffer only as data actually arrives
	 */
	private byte[] readBody(InputStream is, int length) throws IOException {
		// The first allocation is capped at 8192 bytes and then doubles up to `length`; for 20000
		// bytes it grows 8192, 16384, 20000, so the returned array is exactly `length` long.
		byte[] buffer = new byte[Math.min(length, 8192)];
		int currentIndex = 0;
		while (currentIndex < length) {
			if (currentIndex == buffer.length) {
				buffer = Arrays.copyOf(buffer,
						(int) Math.min((long) buffer.length * 2, length));
			}
			int bytesRead = is.read(buffer, currentIndex, buffer.length
					- currentIndex);
			// Running out of input before `length` bytes throws, and `getParameterMap` catches and
			// logs it.
			if (bytesRead == -1) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"readUntilComplete", "STREAM_ENDED_EARLY");
				throw new IOException(
						"Could not fill buffer - stream ended early");
			}
			currentIndex += bytesRead;
		}
		return buffer;
	}

	/**
	 * Reads from the input stream until the specified buffer is entirely filled
	 * 
	 * @param buffer
	 *            the buffer to fill
	 * @throws IOException
	 *             if there is any error from the low level reads
	 */
	private void readUntilFull(InputStream is, byte[] buffer)
			throws IOException {
		final int totalToRead = buffer.length;

		int currentIndex = 0;
		int remaining = totalToRead;
		int bytesRead = 0;

		// Loops until every byte of the buffer is filled, because one read may return fewer bytes
		// than asked.
		while ((remaining = totalToRead - currentIndex) != 0) {
			bytesRead = is.read(buffer, currentIndex, remaining);
			if (bytesRead == -1) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"readUntilComplete", "STREAM_ENDED_EARLY");
				throw new IOException(
						"Could not fill buffer - stream ended early");
			}
			currentIndex += bytesRead;
		}
	}

}
