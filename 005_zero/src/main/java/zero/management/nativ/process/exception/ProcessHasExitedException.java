package zero.management.nativ.process.exception;

/** The process looked for is no longer running. */
public class ProcessHasExitedException extends ProcessOpException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by ProcessFactory.bindTo when the id names no live process.
	 */
	public ProcessHasExitedException(String message) {
		super(message);
	}
}
