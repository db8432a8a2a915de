/*
 * Small helper that maps a function over an iterable into a list.
 */
package zero.resource.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListUtils {

	/**
	 * Collects the results into a fresh ArrayList.
	 */
	public static List<Object> collect(final Iterable<Object> self,
			final Function function) {
		return collect(self, new ArrayList<Object>(), function);
	}

	/**
	 * Appends each result to the given list in iteration order and returns that same list.
	 */
	public static List<Object> collect(final Iterable<Object> self,
			final List<Object> collection, final Function function) {
		for (final Iterator<Object> iter = self.iterator(); iter.hasNext();) {
			collection.add(function.execute(iter.next()));
		}
		return collection;
	}

}
