/*
 * Forwards child access and validation to the wrapped composite, so one list of children serves
 * both. Subclasses such as WhileActivity supply the type and the running.
 */
package zero.assemble.flow.core.activity;

import java.util.List;

import zero.assemble.flow.core.Activity;

/**
 * A composite that wraps another one, whose children it shares and whose name it takes.
 */
public abstract class CompositeActivityDelegate extends CompositeActivity
{
	private static final long serialVersionUID = 1L;

	private final CompositeActivity inner;

	public CompositeActivityDelegate(CompositeActivity inner)
	{
		// The name is copied once, so ForEachActivity's variable names follow the inner
		// composite's name.
		super(inner.getName());
		this.inner = inner;
	}

	public CompositeActivity getInnerCompositeActivity()
	{
		return inner;
	}

	@Override
	public List<Activity> getChildren()
	{
		return inner.getChildren();
	}

	@Override
	public Activity getChild(String name)
	{
		return inner.getChild(name);
	}

	@Override
	public void add(Activity activity)
	{
		inner.add(activity);
	}

	@Override
	public void validate()
	{
		inner.validate();
	}
}
