/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi.array;

import java.util.List;

public class XAPIArrayPosition {
	private final List<Object> keys;
	private int index;

	XAPIArrayPosition(List<Object> keys) { this.keys = keys; }

	public void start() { index = 0; }

	public Object key() { return index < keys.size() ? keys.get(index) : null; }

	public void next() { index++; }
}
