/*
 * Holds a flow's variables in this HashMap itself, seeded with three flow identity entries from
 * the context; all accessors share that map.
 */
package zero.assemble.flow.core.impl;

import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.VariableResolver;

/**
 * Default implementation of a {@link VariableResolver}.
 */
public class VariableResolverImpl
	extends HashMap<String, Object>
	implements VariableResolver
{

	private static final long serialVersionUID = -6502283392357251429L;

	/**
	 * Creates a VariableResolverImpl.
	 */
	public VariableResolverImpl(FlowContext ctx)
	{
		put("FLOW_ID", ctx.getFlowID());
		put("FLOW_URI", ctx.getFlowUri());
		put("FLOW_LOCATION", ctx.getFlowLocation());
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public <T> T getVariable(String name)
	{
		// Missing names and stored nulls both give null; the unchecked cast fails only where the
		// caller assigns the result.
		return (T) get(name);
	}

	/** {@inheritDoc} */
	public boolean hasVariable(String name)
	{
		return containsKey(name);
	}

	/** {@inheritDoc} */
	public void setVariable(String name, Object value)
	{
		put(name, value);
	}

	/** {@inheritDoc} */
	public void unsetVariable(String name)
	{
		remove(name);
	}

	/** {@inheritDoc} */
	public Map<String, Object> getVariables()
	{
		// Returns the live map, so edits through it change these variables.
		return this;
	}
}
