/*
 * Checked exception that HttpRequestMessage.setMethod declares it may throw.
 */
package zero.network.vendor.genericbnf.exception;

public class UnsupportedMethodException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedMethodException(String message) {
		super(message);
	}
}
