/*
 * Checked exception raised when an external process cannot be run or fails; each of its four
 * constructors passes its message and cause straight to Exception.
 */
package zero.cli.tasks.process;

public class ExternalProcessException extends Exception {
    private static final long serialVersionUID = -4612569440773227238L;

    public ExternalProcessException() {
        super();
    }

    public ExternalProcessException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExternalProcessException(String message) {
        super(message);
    }

    public ExternalProcessException(Throwable cause) {
        super(cause);
    }

}
