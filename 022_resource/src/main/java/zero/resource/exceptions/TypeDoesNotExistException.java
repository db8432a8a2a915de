/*
 * Unchecked exception for a model name with no model, carrying a message and an optional cause.
 */
package zero.resource.exceptions;

/** No model of the given name exists. */
public class TypeDoesNotExistException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TypeDoesNotExistException(String message) {
        super(message);
    }

    public TypeDoesNotExistException(String message, Throwable cause) {
        super(message, cause);
    }
}
