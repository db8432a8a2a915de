/*
 * Unchecked exception a type handler can throw to refuse a change; Context's zpost, zput and
 * zdelete catch it, log it and return false.
 */
package zero.core.context;

/**
 * Being a RuntimeException, type handler methods can throw it without declaring it.
 */
public class UpdateDeniedException extends RuntimeException {

    private static final long serialVersionUID = -4654656039597167127L;

    public UpdateDeniedException() {

    }

    public UpdateDeniedException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateDeniedException(String message) {
        super(message);
    }

    public UpdateDeniedException(Throwable cause) {
        super(cause);
    }
}
