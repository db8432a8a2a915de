/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

import com.caucho.quercus.env.Env;
import com.ibm.phpj.xapi.types.Values;
import com.ibm.phpj.xapi.types.XAPIValueCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Superglobals of the next script run. A value given as an XAPIValueCallback is resolved when the
 * script starts; HTTP_RAW_POST_DATA only when the script's source names it, since resolving it
 * reads the request body.
 */
public class ScriptVariables {
	private static final String RAW_POST_DATA = "HTTP_RAW_POST_DATA";
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void set(String name, Object value, boolean reference, int flags) {
		values.put(name, value);
	}

	void clear() { values.clear(); }

	void bind(Env env) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof XAPIValueCallback) {
				if (e.getKey().equals(RAW_POST_DATA) && !namesRawPostData(env)) continue;
				v = ((XAPIValueCallback) v).resolveValue(e.getKey());
			}
			if (v != null) {
				env.setGlobalValue(e.getKey(), Values.toValue(v));
			}
		}
	}

	private static boolean namesRawPostData(Env env) {
		try {
			return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(env.getSelfPath().getNativePath()))).contains(RAW_POST_DATA);
		} catch (Exception e) {
			return false;
		}
	}
}
