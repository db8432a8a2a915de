package zero.core.cfadapter.exception;

/** The HTTPS configuration is incomplete; the message is the key of what is missing. */
public class ZeroSSLConfigException extends Exception {

	/**
	 * Kept fixed so serialized instances stay compatible with this class.
	 */
	private static final long serialVersionUID = 1L;

	public ZeroSSLConfigException(String message) {
		super(message);
	}
}
