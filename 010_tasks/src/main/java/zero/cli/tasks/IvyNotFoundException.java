/*
 * Signals a missing Ivy file: the first two constructors take their default message from Messages
 * by a fixed key, while the others use the caller's text.
 */
package zero.cli.tasks;

public class IvyNotFoundException extends CliException {
	private static final long serialVersionUID = -5796108390519528608L;

	public IvyNotFoundException() {
		super(zero.cli.tasks.Messages.getString("Zero.ivyFileDoesNotExist"));
	}

	public IvyNotFoundException(Throwable t) {
		super(zero.cli.tasks.Messages.getString("Zero.ivyFileDoesNotExist"), t);
	}

	/**
	 * Passing the cause along keeps the underlying failure in the stack trace.
	 */
	public IvyNotFoundException(String msg, Throwable t) {
		super(msg, t);
	}

	public IvyNotFoundException(String msg) {
		super(msg);
	}

}
