package zero.management.nativ.process.exception;

/** An operation on a process failed. */
public class ProcessOpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only; callers fold the cause's text into the message.
	 */
	public ProcessOpException(String message) {
		super(message);
	}
}
