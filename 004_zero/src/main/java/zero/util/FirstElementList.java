/*
 * Marker subtype of List that adds no methods of its own.
 */
package zero.util;

import java.util.List;

public interface FirstElementList<T> extends List<T> {
	
}
