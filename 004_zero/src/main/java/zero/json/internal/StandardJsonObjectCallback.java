/*
 * Gathers a parsed object's members into a HashMap, so member order is not kept and a repeated key
 * keeps only its last value.
 */
package zero.json.internal;

import java.util.HashMap;
import java.util.Map;

import zero.json.JsonObjectCallback;

public class StandardJsonObjectCallback implements JsonObjectCallback {
	private Map<String, Object> jsonObject = new HashMap<String, Object>();

	StandardJsonObjectCallback() {
	}

	public void put(String key, Object value) {
		jsonObject.put(key, value);
	}

	public Object getObject() {
		return jsonObject;
	}

}
