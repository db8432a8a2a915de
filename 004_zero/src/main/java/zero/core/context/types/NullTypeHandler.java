/*
 * Handles a stored null, which TypeRegistry.getTypeHandler sends here before any class lookup.
 * Reading with no path gives null, reading with a path gives NO_VALUE, and put returns the new
 * value that replaces the null. A value path makes put, post and delete throw
 * IllegalArgumentException.
 */
package zero.core.context.types;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public class NullTypeHandler implements TypeHandler<Object>
{
	public <V> V get(ParsedURI parsedUri, Object storedValue)
	{
		if (parsedUri.hasRemainingValuePath())
			return (V) Context.NO_VALUE;
		else
			return null;
	}

	public <V, X> V put(ParsedURI parsedUri, X newValue, Object storedValue)
	{
		if (parsedUri.hasRemainingValuePath())
			throw new IllegalArgumentException("NullTypeHandler does not support params");
		else
			return (V) newValue;
	}

	public <V, X> V post(ParsedURI parsedUri, X newValue, Object storedValue)
	{
		if (parsedUri.hasRemainingValuePath())
			throw new IllegalArgumentException("value path is invalid with NullTypeHandler");

		// Posting null onto null is the only post accepted, and it returns null.
		if (newValue == null)
			return null;

		throw new IllegalArgumentException("NullTypeHandler cannot append non-null value.");
	}

	public <V> V delete(ParsedURI parsedUri, Object storedValue)
	{
		if (parsedUri.hasRemainingValuePath())
			throw new IllegalArgumentException("ObjectTypeHandler does not support params");
		else
			return (V) Context.NO_VALUE;
	}

	public <V> V dump(ParsedURI parsedUri, Object storedValue)
	{
		return get(parsedUri, storedValue);
	}

}
