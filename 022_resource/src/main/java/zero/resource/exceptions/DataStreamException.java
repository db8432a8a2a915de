package zero.resource.exceptions;

/** Data cannot be written to a stream or file. */
public class DataStreamException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataStreamException(String message) {
        super(message);
    }

    public DataStreamException(String message, Throwable cause) {
        // Keeps the underlying I/O failure as the cause.
        super(message, cause);
    }
}
