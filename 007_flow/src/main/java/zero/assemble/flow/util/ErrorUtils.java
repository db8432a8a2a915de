/*
 * Turns an error and its chain of causes into nested maps of plain values. The error code or URL
 * is added only for the exception types that carry them.
 */
package zero.assemble.flow.util;

import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.FlowException;

/**
 * Builds the error map a failed activity leaves in the variable {@code <activity>_Exception}.
 */
public class ErrorUtils
{
	public static Map<String, Object> buildErrorMap(Throwable error)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("message", error.getMessage());
		map.put("type", error.getClass().getName());
		if (error instanceof FlowException) {
			map.put("errorCode", ((FlowException) error).getErrorCode());
		}
		if (error instanceof FlowConnectionException) {
			map.put("url", ((FlowConnectionException) error).getUrl());
		}
		// The identity check stops a cause that points to itself. Each further cause becomes a
		// nested "cause" map.
		if (error.getCause() != null && error.getCause() != error) {
			map.put("cause", buildErrorMap(error.getCause()));
		}
		return map;
	}
}
