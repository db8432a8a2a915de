/*
 * Merges nested string-keyed maps into other maps or into the slash-separated key space of
 * GlobalContext, copies one context subtree onto another, gathers context entries into header maps
 * of value lists, and finds or removes map entries by case-insensitive key. The map merge is
 * recursive: mergeMaps walks the additional map and hands each key to mergeMaps_doEntry, which
 * either descends into a nested map or calls mergeMaps_insertValue. The isOverride flag passes
 * unchanged through every level and decides whether existing non-null values are replaced. All
 * methods are static, and the logger is the only shared state.
 */
package zero.core.connection.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class CollectionUtilities
{

	private static final String CLASS_NAME = CollectionUtilities.class.getCanonicalName();
	/** The static logger to log to */
	private static Logger _logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Merges additionalMap into originalMap in place and only reads additionalMap. A key whose
	 * original value is null or absent receives the new value whatever isOverride is.
	 */
	@SuppressWarnings("unchecked")
	public static void mergeMaps(Map<String, Object> originalMap, Map<String, Object> additionalMap, boolean isOverride)
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "mergeMaps", "orginalMap:{0} additionalMap:{1} isOverride:{2}", new Object[] { originalMap, additionalMap, isOverride });

		for (Map.Entry<String, Object> entry : additionalMap.entrySet())
		{
			String key = entry.getKey();
			// originalMap.get returns null both for an absent key and for a key mapped to null, so
			// both are treated as empty slots.
			mergeMaps_doEntry(originalMap, entry.getKey(), originalMap.get(key), entry.getValue(), isOverride);
		}
	}

	/**
	 * When both sides hold maps they are merged recursively, so with isOverride false, {a:{x:1}}
	 * merged with {a:{x:2,y:3}} gives {a:{x:1,y:3}}. Otherwise a non-null original is replaced
	 * only when isOverride is true.
	 */
	@SuppressWarnings("unchecked")
	private static void mergeMaps_doEntry(Map<String, Object> originalMap, String key, Object originalValue, Object newValue, boolean isOverride)
	{
		if (_logger.isLoggable(Level.FINEST))
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "mergeMaps_doEntry", "originalMap:{0} key:{1} originalValue:{2} newValue:{3} isOverride:{4}", new Object[] { originalMap, key, originalValue, newValue, isOverride });

		if (originalValue == null)
			mergeMaps_insertValue(originalMap, key, newValue, isOverride);
		else if (originalValue instanceof Map<?, ?>)
		{
			if (newValue instanceof Map<?, ?>)
				mergeMaps((Map<String, Object>) originalValue, (Map<String, Object>) newValue, isOverride);
			else
			{
				// If the original is a map but the new value is not, override replaces the whole
				// nested map with that value; without override the nested map stays.
				if (isOverride)
					mergeMaps_insertValue(originalMap, key, newValue, isOverride);
			}
		}
		else
		{
			if (isOverride)
				mergeMaps_insertValue(originalMap, key, newValue, isOverride);
		}
	}

	/**
	 * A nested map is not stored by reference: a fresh HashMap is put under the key and filled
	 * through mergeMaps. Leaf values are stored as given.
	 */
	@SuppressWarnings("unchecked")
	private static void mergeMaps_insertValue(Map<String, Object> originalMap, String key, Object newValue, boolean isOverride)
	{
		if (_logger.isLoggable(Level.FINEST))
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "mergeMaps_insertValue", "originalMap:{0} key:{1} newValue:{2} isOverride:{3}", new Object[] { originalMap, key, newValue, isOverride });

		if (newValue instanceof Map<?, ?>)
		{
			Map<String, Object> child = new HashMap<String, Object>();
			originalMap.put(key, child);
			// child starts empty, so every key of newValue is inserted regardless of isOverride.
			mergeMaps(child, (Map<String, Object>) newValue, isOverride);
		}
		else
		{
			originalMap.put(key, newValue);
		}
	}

	/**
	 * Writes each leaf of additionalMap into GlobalContext under rootKey + "/" + key, descending
	 * into nested maps. For example, {a:{b:1}} under root "r" becomes the single context key
	 * "r/a/b" with value 1, and the map values themselves are never stored.
	 */
	public static void mergeIntoContext(String rootKey, Map<String, ?> additionalMap, boolean isOverride)
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "mergeIntoContext", "ENTRY rootKey:{0} additionalMap:{1} isOverride:{2}", new Object[] { rootKey, additionalMap, isOverride });

		// now put in additional

		Iterator<? extends Map.Entry<String, ?>> addMapIterator = additionalMap.entrySet().iterator();
		while (addMapIterator.hasNext())
		{
			Map.Entry<String, ?> entry = addMapIterator.next();
			String key = entry.getKey();
			// A skipped key also skips everything nested beneath it.
			if (key == null || key.startsWith("#")) // disregard these
				continue;

			Object value = entry.getValue();
			String gcKey = rootKey + "/" + key;
			// keyExists is computed for every entry but only consulted for leaf values.
			boolean keyExists = GlobalContext.zcontains(gcKey);

			if (value instanceof Map<?, ?>)
				mergeIntoContext(gcKey, (Map<String, ?>) value, isOverride);
			else
			{
				// Without override an existing context value is kept, and the leaf is written only
				// when the key is absent.
				if (!isOverride && keyExists)
					continue;

				GlobalContext.zput(gcKey, value);
			}
		}

		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "mergeIntoContext", "EXIT rootKey:{0}", new Object[] { rootKey });

		return;
	}

	/**
	 * Copies the subtree under fromRootKey to toRootKey by visiting each child name from zlist and
	 * recursing, so "from/a" goes to "to/a" and "from/a/b" to "to/a/b". Unlike mergeIntoContext,
	 * intermediate nodes are copied too, not only leaves.
	 */
	public static void mergeContext(String toRootKey, String fromRootKey, boolean isOverride)
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "mergeContext", "ENTRY toRootKey:{0} fromRootKey:{1} isOverride:{2}", new Object[] { toRootKey, fromRootKey, isOverride });

		List<String> fromValues = GlobalContext.zlist(fromRootKey, false); // don't expand!
		for (String key : fromValues)
		{
			// Empty child names are skipped, so no key ending in a bare slash is read or written.
			if (key.length() > 0)
			{
				String toKey = toRootKey + "/" + key;
				String fromKey = fromRootKey + "/" + key;

				// Recursion happens whether or not this node was copied, so children missing under
				// the target are still filled in even when the target node itself is kept.
				if (isOverride || !GlobalContext.zcontains(toKey))
				{
					Object val = GlobalContext.zget(fromKey);
					GlobalContext.zput(toKey, val);
				}

				// recursively merge
				mergeContext(toKey, fromKey, isOverride);
			}
		}

		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "mergeContext", "EXIT toRootKey:{0} fromRootKey:{1} isOverride:{2}", new Object[] { toRootKey, fromRootKey, isOverride });
	}

	/**
	 * Each child name of headersKey becomes a header. A List value is flattened into separate
	 * elements, while any other value, including null, is added as one element. For example,
	 * children Accept=[a,b] and Host=h give {Accept:[a,b], Host:[h]}.
	 */
	public static Map<String, List<Object>> getHeadersFromContext(String headersKey)
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHeadersFromContext", "ENTRY headersKey:{0}", new Object[] { headersKey });

		Map<String, List<Object>> result = new HashMap<String, List<Object>>();

		// get all values of headers
		List<String> headerNames = GlobalContext.zlist(headersKey, false);

		for (String header : headerNames)
		{
			String headerKey = headersKey + "/" + header;
			Object value = GlobalContext.zget(headerKey);
			if (value instanceof List)
			{
				@SuppressWarnings("unchecked")
				List<Object> valueList = (List<Object>) value;
				for (Object val : valueList)
					addToHeaders(result, header, val);
			}
			else
				addToHeaders(result, header, value);
		}

		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHeadersFromContext", "EXIT result:{0}", new Object[] { result });

		return result;
	}

	/**
	 * Appends every element of every list in values under the same key, keeping values already in
	 * headers. A null values map leaves headers unchanged.
	 */
	public static <T> void addToHeaders(Map<String, List<Object>> headers, Map<String, List<T>> values)
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "addToHeaders", "ENTRY headers:{0} values:{1}", new Object[] { headers, values });

		if (values != null)
		{
			Set<Map.Entry<String, List<T>>> depHeadersSet = values.entrySet();
			for (Entry<String, List<T>> header : depHeadersSet)
			{
				String key = header.getKey();

				for (Object value : header.getValue())
					addToHeaders(headers, key, value);
			}
		}

		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "addToHeaders", "EXIT result:{0} values:{1}", headers);
	}

	/**
	 * Creates a Vector the first time a key is seen. Duplicates are kept, so adding "x" twice
	 * yields [x, x]. Keys are matched exactly by the map, with case significant.
	 */
	public static void addToHeaders(Map<String, List<Object>> headers, String key, Object value)
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "addToHeaders", "ENTRY headers:{0} key:{1} value:{2}", new Object[] { headers, key, value });
		List<Object> headerValues = headers.get(key);
		if (headerValues == null)
		{
			headerValues = new Vector<Object>();
			headers.put(key, headerValues);
		}
		headerValues.add(value);
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "addToHeaders", "EXIT headerValues:{0}", headerValues );
	}

	/**
	 * Returns every entry whose key equals key ignoring case, so "content-type" matches both
	 * "Content-Type" and "CONTENT-TYPE" when a map holds both. A null key matches only a null map
	 * key. The set is new, but its entries are the map's own.
	 */
	public static <T> Set<Entry<String, T>> getEntriesIgnoreCase(Map<String, T> map, String key)
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getEntriesIgnoreCase", "ENTRY map:{0} key:{1}", new Object[] { map, key });

		Set<Map.Entry<String, T>> result = new HashSet<Map.Entry<String, T>>();
		Iterator<Entry<String, T>> mapIterator = map.entrySet().iterator();
		while (mapIterator.hasNext())
		{
			Map.Entry<String, T> entry = mapIterator.next();

			if ((key == null && entry.getKey() == null) || (key != null && key.equalsIgnoreCase(entry.getKey())))
				result.add(entry);
		}

		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getEntriesIgnoreCase", "EXIT result:{0}", result);

		return result;
	}

	/**
	 * When several keys match, which entry is returned depends on HashSet iteration order, not on
	 * map order. Returns null when nothing matches.
	 */
	public static <T> Map.Entry<String, T> getFirstIngoreCase(Map<String, T> map, String key)
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getFirstIngoreCase", "ENTRY map:{0} key:{1}", new Object[] { map, key });

		Set<Map.Entry<String, T>> matches = getEntriesIgnoreCase(map, key);
		Iterator<Entry<String, T>> matchIterator = matches.iterator();
		if (matchIterator.hasNext())
		{
			Map.Entry<String, T> entry = matchIterator.next();

			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getFirstIngoreCase", "EXIT result:{0}", entry);

			return entry;
		}

		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getFirstIngoreCase", "EXIT result:null");

		return null;
	}

	/**
	 * Matches are gathered into a separate set first, so removal never happens while iterating the
	 * map's own entry set.
	 */
	public static <T> void removeAllIgnoreCase(Map<String, T> map, String key)
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "removeAllIgnoreCase", "ENTRY map:{0} key:{1}", new Object[] { map, key });

		Set<Map.Entry<String, T>> matches = getEntriesIgnoreCase(map, key);
		Iterator<Entry<String, T>> matchIterator = matches.iterator();
		while (matchIterator.hasNext())
		{
			Map.Entry<String, T> entry = matchIterator.next();
			map.remove(entry.getKey());
		}

		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "removeAllIgnoreCase", "EXIT result:{0}", map);
	}

	/**
	 * Removes each key that keepKeys does not contain, using that collection's equality. Iterating
	 * over a copy of the entry set lets map.remove run without disturbing the loop.
	 */
	public static <K, T> void removeAllBut(Map<K, T> map, Collection<K> keepKeys)
	{
		for (Map.Entry<K, T> entry : new HashSet<Map.Entry<K, T>>(map.entrySet()))
		{
			Object key = entry.getKey();
			if (!keepKeys.contains(key))
				map.remove(key);
		}
	}

}
