package zero.network.vendor.http.channel.exception;

import java.io.IOException;

/** The body of a message does not follow its framing (e.g. a bad chunk). */
public class IllegalHttpBodyException extends IOException {
	private static final long serialVersionUID = 1L;

	public IllegalHttpBodyException(String message) {
		super(message);
	}
}
