package zero.assemble.flow.core.trigger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.activity.CompositeActivity;

/**
 * Trigger that evaluates to true when any of the children of a given {@link CompositeActivity} completes. For example,
 * B,C,and D are children of A. When activity B is completed, the trigger will mark A as ready to execute and store the
 * completed activity found within the context in this trigger for later retrieval by activity A.
 */
public class CompleteTrigger
	extends Trigger
{

	private static final long serialVersionUID = 454017060175439671L;

	/** Parent to check children for. */
	private CompositeActivity parent;

	/** Activity that completed. */
	private Activity activity;

	/**
	 * Creates a trigger that verifies if a children of the given parent was recently completed.
	 * 
	 * @param parent composite activity to evaluate children for.
	 */
	public CompleteTrigger(CompositeActivity parent)
	{
		this.parent = parent;
	}

	@Override
	public boolean match(FlowContext ctx)
	{
		// Delegates to the context. A successful match also stores the completed child here and
		// consumes its completion record, so a second call can return false.
		return ctx.checkCompletedActivity(this);
	}

	/**
	 * Returns the completed activity.
	 * 
	 * @return the completed activity; null, if no completed activities were found.
	 */
	public Activity getActivity()
	{
		return activity;
	}

	/**
	 * Sets the activity for this trigger. This method should be invoked only by the flows.
	 * 
	 * @param activity activity that completed.
	 */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Returns the parent associated to this trigger.
	 * 
	 * @return the parent.
	 */
	public CompositeActivity getParent()
	{
		return parent;
	}

	@Override
	public boolean isExternal()
	{
		// Internal, so hasSuspendedActivities ignores this trigger. A flow waiting only on child
		// completions is not reported as suspended.
		return false;
	}
}
