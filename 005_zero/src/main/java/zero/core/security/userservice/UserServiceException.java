package zero.core.security.userservice;

/**
 * Signals that a user service could not read or change its users.
 */
public class UserServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * No message and no cause, so getMessage() returns null.
     */
    public UserServiceException() {
    }

    public UserServiceException(String message) {
        super(message);
    }

    public UserServiceException(Throwable cause) {
        super(cause);
    }
}
