/*
 * Handles a stored value as one opaque whole. TypeRegistry registers it for Object after any
 * custom handlers and the List and Map defaults. With no value path, get returns the value, put
 * returns the replacement and delete returns NO_VALUE. Any value path, and every post, throws
 * IllegalArgumentException.
 */
package zero.core.context.types;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public class ObjectTypeHandler implements TypeHandler<Object>
{
	public <V> V get(ParsedURI parsedUri, Object storedValue)
	{
		if (!parsedUri.hasRemainingValuePath())
			return (V) storedValue;
		else
			throw new IllegalArgumentException("ObjectTypeHandler does not support value path");
	}

	public <V, X> V put(ParsedURI parsedUri, X newValue, Object storedValue)
	{
		if (!parsedUri.hasRemainingValuePath())
			return (V) newValue;
		else
			throw new IllegalArgumentException("ObjectTypeHandler does not support value path");
	}

	public <V, X> V post(ParsedURI parsedUri, X newValue, Object storedValue)
	{
		throw new IllegalArgumentException("ObjectTypeHandler does not support post");
	}

	public <V> V delete(ParsedURI parsedUri, Object storedValue)
	{
		if (!parsedUri.hasRemainingValuePath())
			return (V) Context.NO_VALUE;
		else
			throw new IllegalArgumentException("ObjectTypeHandler does not support value path");
	}

	public <V> V dump(ParsedURI parsedUri, Object storedValue)
	{
		return get(parsedUri, storedValue);
	}

}
