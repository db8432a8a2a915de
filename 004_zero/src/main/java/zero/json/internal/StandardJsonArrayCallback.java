/*
 * Collects a parsed array's elements in arrival order into an ArrayList, which getObject returns
 * as the array's value.
 */
package zero.json.internal;

import java.util.ArrayList;
import java.util.List;

import zero.json.JsonArrayCallback;

public class StandardJsonArrayCallback implements JsonArrayCallback {
	private List<Object> jsonArray = new ArrayList<Object>();

	StandardJsonArrayCallback() {
	}

	public void add(Object value) {
		jsonArray.add(value);
	}

	public Object getObject() {
		return jsonArray;
	}

}
