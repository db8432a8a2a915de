package zero.resource.exceptions;

/** A filter or ordering condition cannot be turned into a query. */
public class MalformedConditionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The message should show the condition that could not be turned into a query.
     */
    public MalformedConditionException(String message) {
        super(message);
    }

    public MalformedConditionException(String message, Throwable cause) {
        super(message, cause);
    }
}
