package zero.assemble.flow.core.activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.FlowContext;

/**
 * Sets variables: each copy's expression assigns its value to the copy's target variable.
 */
public class AssignActivity extends Activity
{
	private static final long serialVersionUID = 1L;

	/** One assignment: the expression writes the value of {@code from} into the variable {@code to}. */
	public static class Copy implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String to;

		private final String from;

		private final Expression expression;

		public Copy(String to, String from, Expression expression)
		{
			this.to = to;
			this.from = from;
			this.expression = expression;
		}

		public String getTo()
		{
			return to;
		}

		public String getFrom()
		{
			return from;
		}

		public Expression getExpression()
		{
			return expression;
		}

		/** The variables the copy reads: its expression's, without the variable it writes. */
		public Collection<String> getDataDependencies()
		{
			// Copied so that removing the target leaves the expression's own collection untouched.
			List<String> result = new ArrayList<String>(expression.getDataDependencies());
			// Removes only the first occurrence: for "x = x + y" the reads [x, y] become [y].
			result.remove(to);
			return result;
		}
	}

	private final List<Copy> copies = new ArrayList<Copy>();

	public AssignActivity(String name)
	{
		super(name);
	}

	@Override
	public String getType()
	{
		return "assign";
	}

	public void addCopy(String to, String from, Expression expression)
	{
		copies.add(new Copy(to, from, expression));
	}

	public List<Copy> getCopy()
	{
		// The live list: changes to it change the copies this activity runs.
		return copies;
	}

	@Override
	public boolean execute(FlowContext ctx) throws Exception
	{
		for (Copy copy : copies) {
			// Copies run in insertion order; the result is discarded, since the expression itself
			// writes the target through the resolver.
			copy.getExpression().eval(ctx.getVariableResolver());
		}
		// Always completes on the first call and never suspends.
		return true;
	}
}
