/*
 * Only the child-access contract: BaseCompositeActivity keeps children in its own list, while
 * CompositeActivityDelegate forwards all three methods to a wrapped composite.
 */
package zero.assemble.flow.core.activity;

import java.util.List;

import zero.assemble.flow.core.Activity;

/**
 * An activity made of child activities.
 */
public abstract class CompositeActivity extends Activity
{
	private static final long serialVersionUID = 1L;

	public CompositeActivity(String name)
	{
		super(name);
	}

	public abstract List<Activity> getChildren();

	public abstract Activity getChild(String name);

	public abstract void add(Activity activity);
}
