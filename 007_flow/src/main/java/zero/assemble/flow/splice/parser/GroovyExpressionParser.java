/*
 * Turns splice expression strings into GroovyExpression objects, each built from Groovy source
 * text and a boolean flag.
 */
package zero.assemble.flow.splice.parser;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.expression.GroovyExpression;

public class GroovyExpressionParser implements ExpressionParser {

	@Override
	public Expression createAssignExpression(String from, String to) {
		assert from != null;
		assert to != null;
		Expression expression = null;
		int n = from.length();
		// The source counts as a whole expression only if its single ${ is at index 0 and it ends
		// in }; from ${a.b} with to x this gives x= getJavaObject(a.b, true).
		if ((from.lastIndexOf("${") == 0 && from.charAt(n - 1) == '}')) {
			// the whole source is a single ${...} expression
			expression = new GroovyExpression(to + "= getJavaObject("
					+ from.substring(2, n - 1) + ", true)",
					false);
		} else {
			// A source without ${ has its backslashes, quotes and dollars escaped, so a"b with to
			// x becomes x="a\"b".toString(); a source with ${ is embedded unescaped.
			String literal = from.contains("${") ? from : from.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
			expression = new GroovyExpression(to + "=\"" + literal + "\".toString()",
					false);
		}
		return expression;
	}
	
	@Override
	public Expression createExpression(String expr) {
		Expression expression = null;
		if (expr != null) {
			// A null input returns null, but a string beginning with ${ is rejected.
			if (expr.startsWith("${"))
				throw new ParserException("The expression \""
						+ expr + "\" should not start with \"${\"!");
			expression = new GroovyExpression(expr, false);

		}
		return expression;
	}

	@Override
	public Expression createAttributeExpression(String expr) {
		Expression expression = null;
		if (expr != null) {
			expression = new GroovyExpression(expr, true);
		}
		return expression;
	}

}
