/*
 * Reads and edits a Map whose keys are the string segments of the value path, taking one segment
 * per call. When more path follows the popped key, put and delete return that entry's value
 * without changing the map. post returns the entry's value whenever a key is present.
 */
package zero.core.context.types;

import java.util.Map;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;

public class MapTypeHandler implements TypeHandler<Map>
{
	@Override
	public <V> V get(ParsedURI parsedUri, Map storedMap)
	{
		if (!parsedUri.hasRemainingValuePath())
			return (V) storedMap;

		String key = popKeyFromValuePath(parsedUri);

		// containsKey separates an absent key, which gives NO_VALUE, from a key mapped to null,
		// which returns null.
		if (!storedMap.containsKey(key))
			return (V) Context.NO_VALUE;

		return (V) storedMap.get(key);
	}

	@Override
	public <V, X> V put(ParsedURI parsedUri, X newValue, Map storedMap)
	{
		if (!parsedUri.hasRemainingValuePath())
			return (V) newValue;

		String key = popKeyFromValuePath(parsedUri);

		if (parsedUri.hasRemainingValuePath())
			return (V) storedMap.get(key);

		storedMap.put(key, newValue);
		return (V) storedMap;
	}

	@Override
	public <V, X> V post(ParsedURI parsedUri, X newValue, Map storedMap)
	{
		if (parsedUri.hasRemainingValuePath())
		{
			String key = popKeyFromValuePath(parsedUri);
			return (V) storedMap.get(key);
		}

		if (newValue instanceof Map)
		{
			// putAll merges the maps and overwrites entries whose keys already exist.
			storedMap.putAll((Map) newValue);
			return (V) storedMap;
		}

		throw new IllegalArgumentException("MapTypeHandler.post() input value must be an instance of Map");
	}

	@Override
	public <V> V delete(ParsedURI parsedUri, Map storedMap)
	{
		if (!parsedUri.hasRemainingValuePath())
			return (V) Context.NO_VALUE;

		String key = popKeyFromValuePath(parsedUri);

		if (parsedUri.hasRemainingValuePath())
			return (V) storedMap.get(key);

		// Removing an absent key leaves the map unchanged, and the map is still returned.
		storedMap.remove(key);
		return (V) storedMap;
	}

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

	public <V> V dump(ParsedURI parsedUri, Map storedValue)
	{
		return get(parsedUri, storedValue);
	}

}
