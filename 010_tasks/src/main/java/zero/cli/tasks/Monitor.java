/*
 * Ivy transfer listener that turns the start of each transfer into an INFO-level subtask message
 * naming the resource. Subclasses decide how such messages are shown by implementing subTask.
 */
package zero.cli.tasks;

import java.util.logging.Level;

import org.apache.ivy.plugins.repository.TransferEvent;
import org.apache.ivy.plugins.repository.TransferListener;

public abstract class Monitor implements TransferListener {

	public abstract void subTask(String msg, Level level);
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.ivy.plugins.repository.TransferListener#transferProgress(org.apache.ivy.plugins.repository.TransferEvent)
	 */
	@Override
	public void transferProgress(TransferEvent evt) {
		// Every other transfer event type is ignored.
		if (evt.getEventType() == TransferEvent.TRANSFER_STARTED) {
			subTask(
				Messages.getString(
					Messages.Zero_DOWNLOADING,
					evt.getResource()),
				Level.INFO);
		}
	}
} // Monitor
