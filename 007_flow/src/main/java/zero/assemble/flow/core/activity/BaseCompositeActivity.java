package zero.assemble.flow.core.activity;

import java.util.ArrayList;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.trigger.CompleteTrigger;

/**
 * A composite that queues the children {@link #nextChildren} finds ready and waits until one of them
 * ends, until no child is left to run.
 */
public abstract class BaseCompositeActivity extends CompositeActivity
{
	private static final long serialVersionUID = 1L;

	protected List<Activity> children = new ArrayList<Activity>();

	public BaseCompositeActivity(String name)
	{
		super(name);
	}

	@Override
	public List<Activity> getChildren()
	{
		return children;
	}

	@Override
	public Activity getChild(String name)
	{
		for (Activity child : children) {
			// The first child with the name wins; no match gives null.
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void add(Activity activity)
	{
		children.add(activity);
	}

	@Override
	public void validate()
	{
		for (Activity child : children) {
			child.validate();
		}
	}

	public void initilazeChildren(FlowContext ctx)
	{
		for (Activity child : children) {
			ctx.initilazeActivity(child);
		}
	}

	/**
	 * Children ready to run after the given child ended (null at the start).
	 * 
	 * @return null when no child is left to run; an empty list to keep waiting.
	 */
	protected abstract List<Activity> nextChildren(FlowContext ctx, Activity justFinished);

	@Override
	public boolean execute(FlowContext ctx) throws Exception
	{
		// The children are reset before every run, so a composite that runs again starts from
		// fresh child states.
		initilazeChildren(ctx);
		return schedule(ctx, this, nextChildren(ctx, null));
	}

	@Override
	public boolean resume(FlowContext ctx, Trigger trigger) throws Exception
	{
		// The trigger is always the CompleteTrigger that schedule registered; its activity is the
		// child that just ended.
		return schedule(ctx, this, nextChildren(ctx, ((CompleteTrigger) trigger).getActivity()));
	}

	/** Queues the children and makes the waiting composite wait for them; true when there are none left. */
	static boolean schedule(FlowContext ctx, CompositeActivity waiting, List<Activity> next)
	{
		// A null list ends the composite; an empty list still registers the trigger and keeps
		// waiting.
		if (next == null) {
			return true;
		}
		ctx.addToWorkingQueue(waiting, next);
		// Registered after the children are queued; returning false tells the caller the composite
		// is suspended.
		ctx.registerTrigger(waiting, new CompleteTrigger(waiting));
		return false;
	}
}
