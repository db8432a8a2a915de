package zero.core.groovysupport.bindings;

import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.security.CSRFProtector;

/**
 * Exposes CSRF protection helpers to scripts.
 */
public class CSRFUtilsBindings implements BindingHandler {
	@SuppressWarnings("unchecked")
	@Override
	public void addVariables(Map<String, Object> variables) {
		// The closures dispatch by method name, so renaming getProtectedUri or
		// getProtectionFormField breaks these bindings.
		variables.put("getCSRFProtectedUri", new MethodClosure(this, "getProtectedUri"));
		variables.put("getCSRFProtectionFormField", new MethodClosure(this, "getProtectionFormField"));
	}

	/**
	 * Delegates to {@link CSRFProtector#getProtectedUri(String)}.
	 */
	public static String getProtectedUri(String path) {
		return CSRFProtector.getProtectedUri(path);
	}

	/**
	 * Delegates to {@link CSRFProtector#getProtectionFormField(String)}.
	 * @return the HTML form field that should be placed inside your form
	 */
	public static String getProtectionFormField(String path) {
		return CSRFProtector.getProtectionFormField(path);
	}

}
