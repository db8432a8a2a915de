package zero.assemble.flow.core;

/**
 * State of a flow instance.
 */
public enum FlowState
{
	UNKNOWN, PENDING, EXECUTING, SUSPENDED, COMPLETED, FAILED, CANCELED;

	/** True for the final states, whose instances may be removed. */
	public boolean isReadyForCleanup()
	{
		// UNKNOWN, PENDING, EXECUTING and SUSPENDED instances are never reported as removable.
		return this == COMPLETED || this == FAILED || this == CANCELED;
	}
}
