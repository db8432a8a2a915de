/*
 * Checked exception whose fixed message says a lock was not obtained within the time-out.
 */
package zero.cli.tasks.concurrent;

public class TimeOutException extends Exception {
    private static final long serialVersionUID = -8501834763802807875L;

    public TimeOutException() {
        super("Could not obtain lock within time out period");
    }
}
