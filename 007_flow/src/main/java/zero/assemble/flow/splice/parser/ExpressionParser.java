package zero.assemble.flow.splice.parser;

import zero.assemble.flow.core.Expression;

public interface ExpressionParser {

	/**
	 * Builds an expression that assigns the source described by from to the target named to.
	 */
	Expression createAssignExpression(String from, String to);

	/**
	 * Create a expression for attribute
	 * 
	 * @param expr --
	 *            ${noprice} >1000, without quotes
	 */
	Expression createAttributeExpression(String expr);

	/**
	 * Create a expression
	 */
	Expression createExpression(String expr);

}
