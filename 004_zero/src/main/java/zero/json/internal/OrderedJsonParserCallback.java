/*
 * Builds JSON objects as LinkedHashMaps, so converted objects keep their members in document
 * order, while arrays still come from the inherited factory method.
 */
package zero.json.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import zero.json.JsonObjectCallback;

public class OrderedJsonParserCallback extends StandardJsonParserCallback {

	@Override
	public JsonObjectCallback createJsonObject(String name) {
		OrderedJsonObjectCallback cb = new OrderedJsonObjectCallback(name);

		return cb;
	}

	public class OrderedJsonObjectCallback implements JsonObjectCallback {
		Map<String, Object> map = new LinkedHashMap<String, Object>();

		OrderedJsonObjectCallback(String name) {
		}

		public Object getObject() {
			return map;
		}

		public void put(String key, Object value) {
			map.put(key, value);
		}

	}
}
