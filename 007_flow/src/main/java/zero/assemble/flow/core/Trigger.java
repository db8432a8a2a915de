package zero.assemble.flow.core;

import java.io.Serializable;

/**
 * Condition a suspended activity waits for; the scheduler resumes the activity once it matches.
 */
public abstract class Trigger implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * True resumes the activity waiting on this trigger.
	 */
	public abstract boolean match(FlowContext ctx);

	/** Called when the trigger is registered for an activity. */
	public void register(FlowContext ctx)
	{
	}

	/** Called when the trigger matched or is dropped. */
	public void cancel(FlowContext ctx)
	{
	}

	/** True when something outside the instance (a request, a timer) fires it. */
	public boolean isExternal()
	{
		// Subclasses that are fired from inside the instance return false here.
		return true;
	}
}
