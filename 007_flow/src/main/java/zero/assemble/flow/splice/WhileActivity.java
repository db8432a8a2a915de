/*
 * While activity variant whose loop body container is a SpliceActivity with the given name.
 */
package zero.assemble.flow.splice;

public class WhileActivity extends zero.assemble.flow.core.activity.WhileActivity {
	private static final long serialVersionUID = 3868186263889655468L;

	public WhileActivity(String name) {
		super(new SpliceActivity(name));
	}

}
