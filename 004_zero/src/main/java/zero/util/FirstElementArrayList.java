/*
 * An ArrayList that also has the FirstElementList type; each constructor passes its argument
 * unchanged to the matching ArrayList constructor.
 */
package zero.util;

import java.util.ArrayList;
import java.util.Collection;

public class FirstElementArrayList<T> extends ArrayList<T> implements FirstElementList<T> {

	private static final long serialVersionUID = 1544038762807493148L;

	public FirstElementArrayList() {
		super();
	}
	
	public FirstElementArrayList(Collection<? extends T> elements) {
		super(elements);
	}

	public FirstElementArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	
}
