/*
 * Checked exception declared by the calls that send HTTP message bodies.
 */
package zero.network.vendor.genericbnf.exception;

public class MessageSentException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageSentException(String message) {
		super(message);
	}
}
