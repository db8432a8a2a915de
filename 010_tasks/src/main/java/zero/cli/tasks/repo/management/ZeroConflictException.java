/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package zero.cli.tasks.repo.management;

public class ZeroConflictException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public ZeroConflictException(String msg) {
		super (msg);
	}
}
