package zero.cli.tasks.repo.management;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;

import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

/**
 * An Ivy bound to fresh settings at construction, whose interruption never stops the operating
 * thread by force.
 */
public class ZeroIvy extends Ivy {

    private static final String CLASS_NAME = ZeroIvy.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    private boolean interrupted = false;

    public ZeroIvy() {
        super();
        // The no-argument Ivy constructor leaves the instance unbound; bind() attaches default
        // settings, which interruptSafely reads for its timeout.
        bind();
    }

    /**
     * Interrupts the operating thread and waits up to the settings' interrupt timeout for it to
     * end. Called from the operating thread itself, it only logs a warning.
     */
    public void interruptSafely(Thread operatingThread) {
        if (operatingThread == null || !operatingThread.isAlive()) {
            return;
        }
        // A thread joining itself would block for the whole timeout, or forever when the timeout
        // is 0, so the self-call is refused before any interrupt.
        if (operatingThread == Thread.currentThread()) {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, "interruptSafely",
                    Messages.getString(Messages.ZeroIvy_CANNOT_CALL_INTERRUPT));
            return;
        }
        operatingThread.interrupt();
        // While the join lasts, the flag makes isInterrupted() true even if the thread has already
        // cleared its interrupt status.
        synchronized (this) {
            interrupted = true;
        }
        try {
            operatingThread.join(getSettings().getInterruptTimeout());
        } catch (InterruptedException ex) {
            // Restores the caller's interrupt status so code further up still sees it.
            Thread.currentThread().interrupt();
        } finally {
            // Cleared after the join so later operations on this Ivy are not seen as interrupted.
            synchronized (this) {
                interrupted = false;
            }
        }
    }

    /**
     * Synchronized on the same monitor as the writes of the flag.
     */
    @Override
    public synchronized boolean isInterrupted() {
        return interrupted || super.isInterrupted();
    }
}
