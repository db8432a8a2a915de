package zero.cli.tasks;

/**
 * Exception raised when a process is canceled by the user
 */
public class CanceledException extends Exception
{
    /**
     * Carries no message or cause; its type alone signals the cancel.
     */
    private static final long serialVersionUID = -556987019274010809L;
}
