/*
 * Checked exception that carries no message or state beyond its serialization identifier.
 */
package zero.cli.tasks.concurrent;

public class InvalidLockException extends Exception {
    private static final long serialVersionUID = -8501834763802807875L;
}
