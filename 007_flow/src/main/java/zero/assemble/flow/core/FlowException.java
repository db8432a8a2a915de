package zero.assemble.flow.core;

/**
 * Error raised while parsing or running a flow; carries an optional HTTP-like error code.
 */
public class FlowException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Zero when never set; ErrorUtils copies it into the error map as errorCode.
	 */
	private int errorCode;

	public FlowException()
	{
	}

	public FlowException(String message)
	{
		super(message);
	}

	public FlowException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public FlowException(Throwable cause)
	{
		super(cause);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
}
