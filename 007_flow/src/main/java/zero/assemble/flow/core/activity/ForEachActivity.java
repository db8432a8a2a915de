package zero.assemble.flow.core.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NodeList;

import zero.assemble.flow.core.FlowContext;

/**
 * Runs its body once per item of the collection its condition yields (a collection, an array, a map,
 * a DOM node list or a single value), with the item in the variable named by itemName. The items and
 * the position are kept in the instance's variables, since activities are shared by all instances.
 */
public class ForEachActivity extends WhileActivity
{
	private static final long serialVersionUID = 1L;

	private String itemName = "item";

	public ForEachActivity(CompositeActivity inner)
	{
		super(inner);
	}

	public void setItemName(String itemName)
	{
		this.itemName = itemName;
	}

	public String getItemName()
	{
		return itemName;
	}

	@Override
	public String getType()
	{
		return "for-each";
	}

	@Override
	public boolean execute(FlowContext ctx) throws Exception
	{
		// The items are copied into a list once, at the start, so later changes to the source
		// value do not change the rounds.
		ctx.setVariable(itemsVariable(), toList(getCondition().eval(ctx.getVariableResolver())));
		// The index must be 0 before WhileActivity.execute calls nextRound for the first time.
		ctx.setVariable(indexVariable(), 0);
		return super.execute(ctx);
	}

	@Override
	protected boolean nextRound(FlowContext ctx)
	{
		List<?> items = ctx.getVariable(itemsVariable());
		int index = ctx.<Integer> getVariable(indexVariable());
		// With 3 items, rounds run at index 0, 1 and 2; at 3 the items variable is removed and the
		// loop ends, while the index variable stays.
		if (index >= items.size()) {
			ctx.getVariableResolver().unsetVariable(itemsVariable());
			return false;
		}
		ctx.setVariable(itemName, items.get(index));
		// The stored index points at the next item, so after a suspend the following round
		// continues from there.
		ctx.setVariable(indexVariable(), index + 1);
		return true;
	}

	private String itemsVariable()
	{
		// Built from the activity name, e.g. "_loop_items", so loops with different names keep
		// separate variables.
		return "_" + getName() + "_items";
	}

	private String indexVariable()
	{
		return "_" + getName() + "_index";
	}

	private static List<?> toList(Object value)
	{
		if (value == null) {
			// A null value gives no items, so the body never runs.
			return Collections.emptyList();
		}
		if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) value);
		}
		if (value instanceof Map) {
			// A map yields its entries: one Map.Entry per round.
			return new ArrayList<Object>(((Map<?, ?>) value).entrySet());
		}
		if (value instanceof Object[]) {
			// An int[] is not an Object[]; it falls through and becomes a single item.
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof NodeList) {
			NodeList nodes = (NodeList) value;
			List<Object> result = new ArrayList<Object>();
			for (int i = 0; i < nodes.getLength(); i++) {
				result.add(nodes.item(i));
			}
			return result;
		}
		if (value instanceof Iterable) {
			List<Object> result = new ArrayList<Object>();
			for (Object o : (Iterable<?>) value) {
				result.add(o);
			}
			return result;
		}
		// Any other value, e.g. a string, is one item, so the body runs once.
		return Collections.singletonList(value);
	}
}
