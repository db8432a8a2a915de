/*
 * Cancels a timer by passing its key to the shared timer service; only code in this package can
 * create a handle.
 */
package zero.assemble.flow.timer;

import java.io.Serializable;

public class TimerHandle implements Serializable {

	private static final long serialVersionUID = -7637644566965577906L;

	private String instanceUri = null;

	TimerHandle(String timerId) {
		this.instanceUri = timerId;
	}

	public void cancel() {
		TimerService.instance.cancelTimer(instanceUri);
	}
}
