package zero.resource.exceptions;

/** A field of a model cannot be created from its declaration. */
public class FieldCreationException extends RuntimeException {
    /**
     * Kept at 1 so serialized instances stay readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public FieldCreationException(String message) {
        super(message);
    }

    public FieldCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
