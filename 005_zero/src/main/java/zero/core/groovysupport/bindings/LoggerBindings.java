/*
 * Binds logger to a PropertyClosure, so each resolution through a binding creates a new
 * GroovyLogger, unless a cacheable binding keeps the first one.
 */
package zero.core.groovysupport.bindings;

import java.util.Map;

import zero.core.groovysupport.PropertyClosure;
import zero.core.logging.GroovyLogger;

public class LoggerBindings implements BindingHandler {

	@SuppressWarnings("unchecked")
	@Override
	public void addVariables(Map<String, Object> variables) {
		variables.put("logger", new PropertyClosure(this) { //$NON-NLS-1$
			@Override
			protected Object doCall() {
				return new GroovyLogger();
			}
		});		
	}

}
