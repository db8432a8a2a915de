package zero.assemble.flow.core.activity;

import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.trigger.CompleteTrigger;
import zero.assemble.flow.expression.ExpressionHelper;

/**
 * Runs its body (the inner composite) again and again while its condition holds. The loop itself is
 * the scheduled activity; the inner composite only finds the ready children of each round.
 */
public class WhileActivity extends CompositeActivityDelegate
{
	private static final long serialVersionUID = 1L;

	private Expression condition;

	public WhileActivity(CompositeActivity inner)
	{
		super(inner);
	}

	public void setCondition(Expression condition)
	{
		this.condition = condition;
	}

	public Expression getCondition()
	{
		return condition;
	}

	@Override
	public String getType()
	{
		return "while";
	}

	/** Prepares the next round; false ends the loop. */
	protected boolean nextRound(FlowContext ctx)
	{
		// Evaluated again before every round, the first one included.
		return ExpressionHelper.evalBoolean(ctx.getVariableResolver(), condition);
	}

	@Override
	public boolean execute(FlowContext ctx) throws Exception
	{
		return iterate(ctx);
	}

	@Override
	public boolean resume(FlowContext ctx, Trigger trigger) throws Exception
	{
		BaseCompositeActivity body = (BaseCompositeActivity) getInnerCompositeActivity();
		List<Activity> next = body.nextChildren(ctx, ((CompleteTrigger) trigger).getActivity());
		// While the body still has children to run, the loop keeps waiting; once the round is
		// done, the next round starts.
		return next != null ? BaseCompositeActivity.schedule(ctx, this, next) : iterate(ctx);
	}

	private boolean iterate(FlowContext ctx)
	{
		BaseCompositeActivity body = (BaseCompositeActivity) getInnerCompositeActivity();
		// A round whose body has nothing to run (nextChildren returns null) finishes at once, and
		// the loop goes straight on to the next round.
		while (nextRound(ctx)) {
			// Reset every round; ActivityState allows initialization from any state.
			body.initilazeChildren(ctx);
			List<Activity> next = body.nextChildren(ctx, null);
			if (next != null) {
				return BaseCompositeActivity.schedule(ctx, this, next);
			}
		}
		// The condition is false: the loop completes without suspending.
		return true;
	}
}
