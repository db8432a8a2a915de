package zero.assemble.flow.expression;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.VariableResolver;

/**
 * Helper class to invoke necessary methods with expressions.
 */
public class ExpressionHelper
{

	/**
	 * Evaluates the given expression using the variable resolver.
	 * 
	 * @param variableResolver resolver to use to get variables.
	 * @param obj expression object.
	 * @return the result of the evaluation.
	 */
	public static <T> T eval(VariableResolver variableResolver, Object obj)
	{
		// Values that are not an Expression are returned unchanged. The cast is unchecked, so a
		// type mismatch surfaces only where the caller uses the result.
		Object result = obj;
		if (obj instanceof Expression) {
			result = ((Expression) obj).eval(variableResolver);
		}
		return (T) result;
	}

	/**
	 * Evaluates the given expression as a boolean value.
	 * 
	 * @param variableResolver resolver to use to get variables.
	 * @param expr groovy expression.
	 * @return the result of the evaluation.
	 */
	public static boolean evalBoolean(VariableResolver variableResolver, Expression expr)
	{
		Object result = expr.eval(variableResolver);
		// Only a Boolean result is accepted. There is no Groovy truth conversion, so null, 0 or ""
		// raise ExpressionException.
		if (result instanceof Boolean) {
			return ((Boolean) result).booleanValue();
		}
		else {
			if (result != null) {
				Class<?> originalClass = result.getClass();
				throw new ExpressionException(expr, "Could not cast expression result from "
						+ originalClass.getCanonicalName() + " to boolean value");
			}
			else {
				throw new ExpressionException(expr, "Could not cast expression result from null to boolean value");
			}
		}
	}
}
