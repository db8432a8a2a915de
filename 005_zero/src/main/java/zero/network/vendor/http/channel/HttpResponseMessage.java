package zero.network.vendor.http.channel;

import java.util.Vector;

import zero.network.vendor.http.channel.values.StatusCodes;

public interface HttpResponseMessage {
	void setStatusCode(int code);
	int getStatusCodeAsInt();
	StatusCodes getStatusCode();
	/** Adds a header; a header may be given more than once (e.g. Set-Cookie). */
	void appendHeader(String name, String value);
	/**
	 * Matches names the same way as the request, ignoring case.
	 */
	boolean containsHeader(String name);
	String getHeaderAsString(String name);
	/**
	 * Every value of the header, e.g. each Set-Cookie.
	 */
	Vector<String> getHeaderStringValues(String name);
	Vector<String> getAllHeaders();
	/** @return whether a body follows, judged from the request method, status and headers */
	boolean isBodyExpected();
}
