package zero.assemble.flow.core;

import java.io.Serializable;

/**
 * A step of a flow. Activities belong to the shared {@link FlowTemplate}: per-instance data lives in
 * the {@link FlowContext}.
 */
public abstract class Activity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed for the activity's life; toString pairs it with the type, e.g. "assign:total".
	 */
	private final String name;

	public Activity(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public abstract String getType();

	/** Called each time the activity is (re)initialized in an instance. */
	public void initialize(FlowContext ctx)
	{
	}

	/**
	 * Runs the activity.
	 * 
	 * @return true when it completed, false when it waits on a trigger it registered.
	 */
	public abstract boolean execute(FlowContext ctx) throws Exception;

	/**
	 * Continues the activity after its trigger matched.
	 * 
	 * @return true when it completed.
	 */
	public boolean resume(FlowContext ctx, Trigger trigger) throws Exception
	{
		// Default for activities that never suspend: any resume counts as completion.
		return true;
	}

	public void validate()
	{
	}

	@Override
	public String toString()
	{
		return getType() + ":" + name;
	}
}
