package zero.network.vendor.http.channel;

import java.util.List;
import java.util.Vector;

import zero.core.cookie.Cookie;
import zero.network.vendor.genericbnf.exception.UnsupportedMethodException;

/**
 * An HTTP request: request line and headers. Header names are matched ignoring case.
 */
public interface HttpRequestMessage {
	/** @return the Content-Length header, or -1 if there is none */
	int getContentLength();
	/** @return the first value of the header, or null */
	String getHeaderAsString(String name);
	/** @return the first value of the header as an int, or -1 if there is none */
	int getHeaderAsInteger(String name);
	/** @return the header names, each once, in order of arrival */
	Vector<String> getAllHeaders();
	/**
	 * Unlike getHeaderAsString, this gives every value of the header, not just the first.
	 */
	Vector<String> getHeaderStringValues(String name);
	void appendHeader(String name, String value);
	List<Cookie> getAllCookies();
	String getScheme();
	/** @return the host of the Host header, or null */
	String getVirtualHost();
	/** @return the port of the Host header, or -1 */
	int getVirtualPort();
	String getMethod();
	/**
	 * A method the message does not take raises UnsupportedMethodException.
	 */
	void setMethod(String method) throws UnsupportedMethodException;
	/** @return the path of the request target, without the query, as sent */
	String getRequestURI();
	/** @return the query of the request target, as sent, or null */
	String getQueryString();
	void setRequestURL(String url);
	String getVersion();
	/**
	 * For a chunked body, pass TRANSFER_ENCODING_CHUNKED.
	 */
	void setTransferEncoding(String encoding);
}
