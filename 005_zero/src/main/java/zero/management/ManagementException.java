package zero.management;

/** A management operation on an application failed: it does not exist, is not managed, or I/O failed. */
public class ManagementException extends Exception {

	private static final long serialVersionUID = 1L;

	public ManagementException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so the underlying failure shows in the stack trace.
	 */
	public ManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	public ManagementException(Throwable cause) {
		super(cause);
	}
}
