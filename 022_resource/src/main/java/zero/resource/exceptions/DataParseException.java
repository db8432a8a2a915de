package zero.resource.exceptions;

/** Input data (a member, a fixture, paging parameters) cannot be parsed. */
public class DataParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The message should say which input could not be parsed.
     */
    public DataParseException(String message) {
        super(message);
    }

    public DataParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
