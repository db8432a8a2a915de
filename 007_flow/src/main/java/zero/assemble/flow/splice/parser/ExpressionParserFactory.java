/*
 * Singleton that hands out expression parsers; every call returns a new GroovyExpressionParser,
 * whatever expression language the flow reports.
 */
package zero.assemble.flow.splice.parser;

import zero.assemble.flow.splice.SpliceFlow;

public class ExpressionParserFactory {

	public final static ExpressionParserFactory instance = new ExpressionParserFactory();

	protected ExpressionParserFactory() {
	};

	public ExpressionParser getParser(SpliceFlow flow) {
		return getParser(flow.getExpressionLanguage());
	}

	public ExpressionParser getParser(String expressionLangue) {
		//TODO: currently we only support groovy, so return groovy
		return new GroovyExpressionParser();
	}
}
