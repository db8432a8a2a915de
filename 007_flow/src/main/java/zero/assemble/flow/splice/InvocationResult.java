package zero.assemble.flow.splice;

import java.io.Serializable;

/**
 * The result of an activity's invocation: a value and its content type (null when unknown).
 */
public class InvocationResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object value;

	private final String contentType;

	/**
	 * Both are stored as given; a null contentType means the type is unknown.
	 */
	public InvocationResult(Object value, String contentType)
	{
		this.value = value;
		this.contentType = contentType;
	}

	public Object getValue()
	{
		return value;
	}

	public String getContentType()
	{
		return contentType;
	}
}
