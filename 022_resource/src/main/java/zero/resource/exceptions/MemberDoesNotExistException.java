package zero.resource.exceptions;

/** The member of a collection that was asked for does not exist. */
public class MemberDoesNotExistException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The message should identify the member that was asked for.
     */
    public MemberDoesNotExistException(String message) {
        super(message);
    }

    public MemberDoesNotExistException(String message, Throwable cause) {
        super(message, cause);
    }
}
