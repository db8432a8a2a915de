/*
 * Reads and edits a List one value-path key at a time, and each key is parsed as an integer index.
 * Each method pops at most one key. If more path follows that key, put and delete return the
 * indexed element without writing, while post returns it whenever any key is present. Only a final
 * key triggers a set or remove, and post with no key adds.
 */
package zero.core.context.types;

import java.util.List;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;

public class ListTypeHandler implements TypeHandler<List>
{
	@Override
	public <V> V get(ParsedURI parsedUri, List storedList)
	{
		if (!parsedUri.hasRemainingValuePath())
			return (V) storedList;

		String key = popKeyFromValuePath(parsedUri);
		int index = parseInt(key);

		// A negative index passes this check, and List.get then throws IndexOutOfBoundsException;
		// an index at or past the end gives NO_VALUE.
		if (index < storedList.size())
		{
			return (V) storedList.get(index);
		}

		return (V) Context.NO_VALUE;
	}

	@Override
	public <V, X> V put(ParsedURI parsedUri, X newValue, List storedList)
	{
		if (!parsedUri.hasRemainingValuePath())
		{
			// With no key nothing is written, and the new value itself is returned.
			return (V) newValue;
		}

		String key = popKeyFromValuePath(parsedUri);
		int index = parseInt(key);

		if (parsedUri.hasRemainingValuePath())
		{
			return (V) storedList.get(index);
		}

		try
		{
			// set only replaces, so an index equal to the size fails: a 3-element list rejects
			// index 3, and appending needs post.
			storedList.set(index, newValue);
			return (V) storedList;
		}
		catch (IndexOutOfBoundsException x)
		{
			throw new IllegalArgumentException("Attempted to set an element beyond the current list.", x);
		}
	}

	@Override
	public <V, X> V post(ParsedURI parsedUri, X newValue, List storedList)
	{
		if (parsedUri.hasRemainingValuePath())
		{
			String key = popKeyFromValuePath(parsedUri);
			int index = parseInt(key);

			return (V) storedList.get(index);
		}

		if (newValue instanceof List)
		{
			// A List argument is flattened: posting [4, 5] onto [1] gives [1, 4, 5], not a nested
			// list.
			storedList.addAll((List) newValue);
			return (V) storedList;
		}

		storedList.add(newValue);
		return (V) storedList;
	}

	@Override
	public <V> V delete(ParsedURI parsedUri, List storedList)
	{
		if (!parsedUri.hasRemainingValuePath())
			// Nothing to do.
			return (V) Context.NO_VALUE;

		String key = popKeyFromValuePath(parsedUri);
		int index = parseInt(key);

		if (parsedUri.hasRemainingValuePath())
			return (V) storedList.get(index);

		try
		{
			// index is a primitive int, so this removes by position, not by an equal element.
			storedList.remove(index);
			return (V) storedList;
		}
		catch (IndexOutOfBoundsException x)
		{
			throw new IllegalArgumentException("index out of bounds", x);
		}
	}

	private static int parseInt(String key)
	{
		try
		{
			return Integer.parseInt(key);
		}
		catch (NumberFormatException x)
		{
			throw new IllegalArgumentException("ListTypeHandler invoked with non-integral value path parameter:  " + key, x);
		}
	}

	/**
	 * The key runs from the current offset up to the next URIParser.SEPARATOR. The offset then
	 * moves past that separator, or to the path's end if none follows.
	 */
	String popKeyFromValuePath(ParsedURI parsedUri)
	{
		String valuePath = parsedUri.getValuePath();
		int start = parsedUri.getValuePathOffset();
		int end = valuePath.indexOf(URIParser.SEPARATOR, start);

		String key;

		if (end == -1)
		{
			key = valuePath.substring(start);
			parsedUri.setValuePathOffset(valuePath.length());
		}
		else
		{
			key = valuePath.substring(start, end);
			parsedUri.setValuePathOffset(end + 1);
		}

		return key;
	}

	public <V> V dump(ParsedURI parsedUri, List storedValue)
	{
		return get(parsedUri, storedValue);
	}
}
