package zero.core.security.token;

/**
 * Signals that a security token could not be created, read or validated.
 */
public class TokenException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Only a message, no cause; callers put the cause's text into the message.
     */
    public TokenException(String message) {
        super(message);
    }
}
