/*
 * Builds a new ArrayList from varargs, first copying the elements of a given list when one is
 * passed.
 */
package zero.util;

import java.util.ArrayList;
import java.util.List;

public class ListFactory {

	public static <V> List<V> create(V... values) {
		return createFromList(null, values);
	}	

	public static <V> List<V> createFromList(List<V> list, V... values) {
		// A null values array yields a one-element list holding null, and the given list is
		// ignored.
		if (values == null) {
            List<V> newList = new ArrayList<V>();
            newList.add(null);
			return newList;
		}
		List<V> newList = list == null ? new ArrayList<V>() : new ArrayList<V>(list);
		for (int i = 0; i < values.length; i++)
			newList.add(values[i]);
		return newList;
	}	
	
}
