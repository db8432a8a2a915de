package zero.management.process;

/**
 * Exception thrown if there is some problem trying to run an external process
 */
public class ExternalProcessException extends Exception {
    /**
     * Wraps both launch failures and non-zero exit codes from external tool runs.
     */
    private static final long serialVersionUID = -4612569440773227238L;

    public ExternalProcessException() {
        super();
    }

    public ExternalProcessException(String message,
                                    Throwable cause) {
        super(message, cause);
    }

    public ExternalProcessException(String message) {
        super(message);
    }

    public ExternalProcessException(Throwable cause) {
        super(cause);
    }

}
