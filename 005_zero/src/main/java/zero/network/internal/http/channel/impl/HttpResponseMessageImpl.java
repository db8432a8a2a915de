package zero.network.internal.http.channel.impl;

import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.values.StatusCodes;

/** An HTTP status line and its headers. */
public class HttpResponseMessageImpl extends HttpBaseMessageImpl implements HttpResponseMessage {

	private int status = 200;
	private final String requestMethod;

	/** @param requestMethod the method of the request answered, which decides if a body may follow */
	public HttpResponseMessageImpl(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setStatusCode(int code) {
		status = code;
	}

	public int getStatusCodeAsInt() {
		return status;
	}

	/** @throws IllegalArgumentException if the name or value would break the header block */
	public void appendHeader(String name, String value) {
		// A CR or LF would end the header line early and let the rest pass as another header or as
		// the body; a colon in the name would move where the value starts.
		if (name.isEmpty() || (name + (value == null ? "" : value)).matches("(?s).*[\\r\\n].*") || name.indexOf(':') >= 0) {
			throw new IllegalArgumentException("illegal header: " + name);
		}
		super.appendHeader(name, value);
	}

	public StatusCodes getStatusCode() {
		return StatusCodes.getByOrdinal(status);
	}

	public boolean isBodyExpected() {
		// A declared length of zero also means no body.
		return getStatusCode().isBodyAllowed() && !"HEAD".equals(requestMethod) && getContentLength() != 0;
	}
}
