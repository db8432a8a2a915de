package zero.assemble.flow.core;

import java.io.Serializable;
import java.util.Collection;

/**
 * A compiled expression of a flow, evaluated against the variables of an instance.
 */
public interface Expression extends Serializable
{
	<T> T eval(VariableResolver resolver);

	/**
	 * The source text of the expression.
	 */
	String getExpression();

	/** Names of the variables the expression reads. */
	Collection<String> getDataDependencies();
}
