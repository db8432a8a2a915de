package zero.assemble.flow.core.activity;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.FlowContext;

/**
 * An activity that does nothing; it completes at once.
 */
public class EmptyActivity extends Activity
{
	private static final long serialVersionUID = 1L;

	public EmptyActivity(String name)
	{
		super(name);
	}

	@Override
	public String getType()
	{
		return "empty";
	}

	@Override
	public boolean execute(FlowContext ctx) throws Exception
	{
		// Always completes on the first call; it never suspends or registers a trigger.
		return true;
	}
}
