package zero.resource.exceptions;

/** A representation (JSON, Atom, a model file) cannot be read or written in the expected format. */
public class DataFormatException extends RuntimeException {
    /**
     * Kept at 1 so serialized instances stay readable while the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    public DataFormatException(String message) {
        super(message);
    }

    public DataFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
