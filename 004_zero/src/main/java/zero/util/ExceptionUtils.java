/*
 * Follows getCause links to the innermost throwable; returns t itself when it has no cause.
 */
package zero.util;

public class ExceptionUtils {

	public static Throwable getRootCause(Throwable t) {
		Throwable nextCause = t;
		Throwable cause 	= t;
		while ((nextCause = cause.getCause()) != null) {
			cause = nextCause;
		}
		return cause;
	}
	
}
