/*
 * Creates a fresh collector for each JSON array and object; the name argument is ignored,
 * requireNamedObjects reports false, and the results are plain ArrayLists and HashMaps.
 */
package zero.json.internal;

import zero.json.JsonArrayCallback;
import zero.json.JsonObjectCallback;
import zero.json.JsonParserCallback;

public class StandardJsonParserCallback implements JsonParserCallback {

	public boolean requireNamedObjects() {
		return false;
	}

	public JsonArrayCallback createJsonArray(String name) {
		StandardJsonArrayCallback cb = new StandardJsonArrayCallback();
		return cb;
	}

	public JsonObjectCallback createJsonObject(String name) {
		StandardJsonObjectCallback cb = new StandardJsonObjectCallback();

		return cb;
	}

}
