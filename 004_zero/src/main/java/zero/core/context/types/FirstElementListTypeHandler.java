/*
 * Treats a stored list as one value held in element 0 when no value path remains. Otherwise it
 * strips a leading "*" key and delegates to ListTypeHandler. peekKeyFromValuePath reads the next
 * key without moving the ParsedURI offset, so a key such as "2" stays in place for the parent to
 * parse as an index, while "*" is consumed first. The path "*" alone therefore reaches the parent
 * with no key left and yields the whole list, and "*" followed by "1" yields element 1.
 */
package zero.core.context.types;

import java.util.List;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;

public class FirstElementListTypeHandler extends ListTypeHandler
{
	@Override
	public <V> V get(ParsedURI parsedUri, List storedList)
	{
		if (!parsedUri.hasRemainingValuePath())
		{
			@SuppressWarnings("unchecked")
			V value = (storedList.size() > 0) ? (V) storedList.get(0) : (V) Context.NO_VALUE;

			return value;
		}

		String key = peekKeyFromValuePath(parsedUri);
		if ("*".equals(key))
			popKeyFromValuePath(parsedUri);

		return super.get(parsedUri, storedList);
	}

	@Override
	public <V, X> V put(ParsedURI parsedUri, X newValue, List storedList)
	{
		if (!parsedUri.hasRemainingValuePath())
		{
			// An empty list gets the value appended instead, because List.set(0) would throw when
			// the size is zero.
			if (storedList.size() > 0)
			{
				storedList.set(0, newValue);
				return (V) storedList;
			}
			else
			{
				storedList.add(newValue);
				return (V) storedList;
			}
		}

		String key = peekKeyFromValuePath(parsedUri);
		if ("*".equals(key))
			popKeyFromValuePath(parsedUri);

		return super.put(parsedUri, newValue, storedList);
	}

	@Override
	public <V, X> V post(ParsedURI parsedUri, X newValue, List storedList)
	{
		if (!parsedUri.hasRemainingValuePath())
		{
			// An existing first element is returned as it is, and newValue is not stored.
			if (storedList.size() > 0)
				return (V) storedList.get(0);

			storedList.add(newValue);
			return (V) storedList;
		}

		String key = peekKeyFromValuePath(parsedUri);
		if ("*".equals(key))
			popKeyFromValuePath(parsedUri);

		return super.post(parsedUri, newValue, storedList);
	}

	@Override
	public <V> V delete(ParsedURI parsedUri, List storedList)
	{
		if (!parsedUri.hasRemainingValuePath())
		{
			try
			{
				// On an empty list remove(0) throws, and that is reported as
				// IllegalArgumentException.
				storedList.remove(0);
				return (V) storedList;
			}
			catch (IndexOutOfBoundsException x)
			{
				throw new IllegalArgumentException("index out of bounds", x);
			}
		}

		String key = peekKeyFromValuePath(parsedUri);
		if ("*".equals(key))
			popKeyFromValuePath(parsedUri);

		return super.delete(parsedUri, storedList);
	}

	private static int parseInt(String key)
	{
		try
		{
			return Integer.parseInt(key);
		}
		catch (NumberFormatException x)
		{
			throw new IllegalArgumentException("parameter must represent an integer", x);
		}
	}

	@Override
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

	String peekKeyFromValuePath(ParsedURI parsedUri)
	{
		String valuePath = parsedUri.getValuePath();
		int start = parsedUri.getValuePathOffset();
		int end = valuePath.indexOf(URIParser.SEPARATOR, start);

		String key;

		if (end == -1)
		{
			key = valuePath.substring(start);
		}
		else
		{
			key = valuePath.substring(start, end);
		}

		return key;
	}

	@Override
	public <V> V dump(ParsedURI parsedUri, List storedValue)
	{
		return super.get(parsedUri, storedValue);
	}
}
