/*
 * Adapts the core for-each loop to splice activities, using a new SpliceActivity as its body and
 * its single input as the loop condition.
 */
package zero.assemble.flow.splice;

import java.util.ArrayList;
import java.util.List;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.FlowContext;

public class ForEachActivity extends
	zero.assemble.flow.core.activity.ForEachActivity implements
	ActivityWithInput {

	public ForEachActivity(String name) {
		super(new SpliceActivity(name));
	}

	@Override
	public void addInput(Input input) {
		// Only one input is kept; a later call replaces the earlier one.
		this.input = input;
	}

	@Override
	public List<Input> getInputs() {
		List<Input> inputs = new ArrayList<Input>();
		if (this.input != null) {
			inputs.add(this.input);
		}
		return inputs;
	}
	
	@Override
	public void initialize(FlowContext context) {
		// The condition comes from the input before core initialization runs, so an input must
		// already have been added.
		Expression condition = input.getValue();
		super.setCondition(condition);
		super.initialize(context);
	}

	private Input input;
	private static final long serialVersionUID = 8006564852244582052L;
}
