/*
 * Builds a new HashMap from alternating key and value arguments, starting from a copy of a given
 * map when one is passed.
 */
package zero.util;

import java.util.HashMap;
import java.util.Map;

public class MapFactory {

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> create(Object... keysAndValues) {
		return createFromMap(null, keysAndValues);
	}	

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> createFromMap(Map<K, V> map, Object... keysAndValues) {
		// A null array returns null, and an odd count throws: ("a", 1, "b") fails, while ("a", 1,
		// "b", 2) gives {a=1, b=2}. Later pairs overwrite copied entries that have equal keys.
		if (keysAndValues == null) return null;
		if (keysAndValues.length % 2 != 0)
			throw new IllegalArgumentException("Must be an even number of arguments (key,value pairs).");
		Map<K, V> newMap = map == null ? new HashMap<K, V>() : new HashMap<K, V>(map);
		for (int i = 0; i < keysAndValues.length; i += 2)
			newMap.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		return newMap;
	}	
	
}
