/*
 * Unchecked, since FlowException extends RuntimeException. Each constructor matches one of
 * FlowException's and also stores the expression, which getExpression hands to whoever catches the
 * error. The error code stays 0 unless it is set.
 */
package zero.assemble.flow.core;

/**
 * Error raised while compiling or evaluating an {@link Expression}.
 */
public class ExpressionException extends FlowException
{
	private static final long serialVersionUID = 1L;

	private final Expression expression;

	public ExpressionException(Expression expression, String message)
	{
		super(message);
		this.expression = expression;
	}

	public ExpressionException(Expression expression, String message, Throwable cause)
	{
		super(message, cause);
		this.expression = expression;
	}

	public ExpressionException(Expression expression, Throwable cause)
	{
		super(cause);
		this.expression = expression;
	}

	public Expression getExpression()
	{
		return expression;
	}
}
