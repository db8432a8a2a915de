package zero.resource.exceptions;

/** A field that a model does not declare was referenced. */
public class FieldDoesNotExistException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The message should name the field that was referenced.
     */
    public FieldDoesNotExistException(String message) {
        super(message);
    }

    public FieldDoesNotExistException(String message, Throwable cause) {
        super(message, cause);
    }
}
