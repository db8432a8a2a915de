package zero.assemble.flow.util;

import zero.assemble.flow.core.FlowException;
import zero.network.vendor.http.channel.values.StatusCodes;

/**
 * This exception is thrown when an unexpected response is received from a
 * called service.
 *
 */
public class FlowConnectionException extends FlowException {

	private static final long serialVersionUID = -5291165177027292852L;
	private String url;

	/**
	 * Creates a new <code>FlowConnectionException</code> instance.
	 *
	 * @param url the URL of the service that caused the exception.
	 * @param errorCode the error code, which should be an HTTP status code.
	 */
	public FlowConnectionException(String url, int errorCode) {
		// The message is the status code's default phrase, so errorCode must be a code that
		// StatusCodes can look up by ordinal.
		super(StatusCodes.getByOrdinal(errorCode).getDefaultPhrase());
		this.url = url;
		setErrorCode(errorCode);
	}

	public String getUrl() {
		return url;
	}
}
