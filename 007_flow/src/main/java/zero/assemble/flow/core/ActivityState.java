package zero.assemble.flow.core;

/**
 * State of an activity within a flow instance; each method returns the state a transition leads to.
 */
public enum ActivityState
{
	UNINITIALIZED, INITIALIZED, EXECUTING, SUSPENDED, COMPLETED, FAILED, DISABLED;

	/** Any state may be initialized again: loops run their activities once per round. */
	public ActivityState initilaize()
	{
		return INITIALIZED;
	}

	public ActivityState execute()
	{
		// EXECUTING is among the allowed sources, so executing an already executing activity does
		// not throw.
		return to(EXECUTING, INITIALIZED, EXECUTING);
	}

	public ActivityState suspend()
	{
		return to(SUSPENDED, EXECUTING, SUSPENDED);
	}

	public ActivityState resume()
	{
		return to(EXECUTING, SUSPENDED, EXECUTING);
	}

	public ActivityState complete()
	{
		// Completion is allowed straight from EXECUTING as well as from SUSPENDED.
		return to(COMPLETED, EXECUTING, SUSPENDED);
	}

	public ActivityState disable()
	{
		// Only an activity that has not started may be disabled.
		return to(DISABLED, INITIALIZED, UNINITIALIZED);
	}

	public ActivityState fail()
	{
		return FAILED;
	}

	/**
	 * Returns next only when this state is listed in from; otherwise throws, e.g.
	 * COMPLETED.execute().
	 */
	private ActivityState to(ActivityState next, ActivityState... from)
	{
		for (ActivityState s : from) {
			if (s == this) {
				return next;
			}
		}
		throw new IllegalStateException("Activity state " + this + " can not change to " + next);
	}
}
