/*
 * Exposes request parameters and JSON body values held in the global context to Groovy scripts as
 * closures named with an r2s_ prefix. addVariables puts these closures into the script's variable
 * map. The parameter helpers read a map of names to string arrays stored under the params key. The
 * JSON helpers build a key by appending a hash-prefixed path to the body key and then look it up.
 * Nothing is cached, so each call reads the context again.
 */
package zero.connection.soap;

import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.connection.soap.R2SURIs.R2S;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.BindingHandler;

public class R2SBindings implements BindingHandler {

	public void addVariables(Map<String, Object> oVars) {
		// A MethodClosure binds by method name, so the overloaded getParam is chosen when the
		// script calls it: r2s_getParam("x") or r2s_getParam("x", 2).
		oVars.put("r2s_getParam", new MethodClosure(this, "getParam"));
		oVars.put("r2s_existsParam", new MethodClosure(this, "existsParam"));
		oVars.put("r2s_countParam", new MethodClosure(this, "countParam"));

		oVars.put("r2s_getJSONValue", new MethodClosure(this, "getJSONValue"));
		oVars.put("r2s_existsJSONValue", new MethodClosure(this, "existsJSONValue"));
		oVars.put("r2s_countJSONValue", new MethodClosure(this, "countJSONValue"));
	}

	public String getParam(String rsName) {
		return getParam(rsName, 0);
	}

	/**
	 * Returns null when there is no params map, when the name is absent, or when the index is
	 * beyond the array.
	 */
	public String getParam(String rsName, int rnIndex) {
		@SuppressWarnings("unchecked")
		Map<String, String[]> loParams = (Map<String, String[]>)GlobalContext.zget(R2S.params, null);
		if (loParams != null) {
			String[] latParamVals = loParams.get(rsName);
			if (latParamVals != null && latParamVals.length > rnIndex) {
				return latParamVals[rnIndex];
			}
		}
		return null;
	}

	public boolean existsParam(String rsName) {
		@SuppressWarnings("unchecked")
		Map<String, String[]> loParams = (Map<String, String[]>)GlobalContext.zget(R2S.params, null);
		if (loParams != null) {
			String[] latParamVals = loParams.get(rsName);
			// An empty value array counts as absent, even though countParam would report 0 for it.
			if (latParamVals != null && latParamVals.length > 0) {
				return true;
			}
		}
		return false;
	}

	public int countParam(String rsName) {
		@SuppressWarnings("unchecked")
		Map<String, String[]> loParams = (Map<String, String[]>)GlobalContext.zget(R2S.params, null);
		if (loParams != null) {
			String[] latParamVals = loParams.get(rsName);
			if (latParamVals != null) {
				return latParamVals.length;
			}
		}
		return 0;
	}

	public Object getJSONValue(String rsPath) {
		rsPath = R2S.body + ensureStartsWithHash(rsPath);
		return GlobalContext.zget(rsPath, null);
	}

	public boolean existsJSONValue(String rsPath) {
		rsPath = R2S.body + ensureStartsWithHash(rsPath);
		// zget returns this default only when nothing is stored at the path, so a stored null
		// still counts as existing, which getJSONValue alone cannot show.
		Object loNoValueSentinel = "NO_VALUE_MARKER";
		return (GlobalContext.zget(rsPath, loNoValueSentinel) != loNoValueSentinel);
	}

	public int countJSONValue(String rsPath) {
		rsPath = R2S.body + ensureStartsWithHash(rsPath);
		Object loJSONValue = GlobalContext.zget(rsPath, null);
		// Only Object arrays are counted; a scalar, a null or a missing path gives 0.
		if (loJSONValue != null && loJSONValue instanceof Object[]) {
			Object[] laoJSONValue = (Object[])loJSONValue;
			return laoJSONValue.length;
		}
		return 0;
	}

	/**
	 * Converts a JSON path from the {@code /a/b/c}
	 * style to {@code #a/b/c} so it can be processed in the GC.
	 *
	 * @param rsPath JSON Path
	 * @return	String of the same containing a path that can be used as a ZJSON URI
	 */
	private static String ensureStartsWithHash(String rsPath) {
		// For example, "/a/b" becomes "#a/b", "/" becomes "#", "a/b" becomes "#a/b" and "#a" is
		// left unchanged; callers then prefix the body key, giving "/connection/r2s/body#a/b".
		if (rsPath.startsWith("/")) {
			if (rsPath.length() == 1) {
				return "#";
			} else {
				return "#" + rsPath.substring(1);
			}
		} else if (!rsPath.startsWith("#")) {
			return "#" + rsPath;
		}
		return rsPath;
	}

}
