package zero.core.groovysupport.bindings;

import java.util.Map;

/**
 * Implementations add named values to a map that other handlers also fill, so a repeated name
 * replaces the earlier value.
 */
public interface BindingHandler {
	/**
	 * Handlers may choose to create {@link groovy.lang.Closure} instances if the value is volatile.
	 */
	public void addVariables(Map<String, Object> variables);
}
