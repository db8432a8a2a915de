package zero.assemble.flow.core;

import java.util.Map;

/**
 * The variables of a flow instance; {@link #getVariables()} is the live map.
 */
public interface VariableResolver
{
	<T> T getVariable(String name);

	boolean hasVariable(String name);

	void setVariable(String name, Object value);

	void unsetVariable(String name);

	/**
	 * Changes to the returned map change the instance's variables.
	 */
	Map<String, Object> getVariables();
}
