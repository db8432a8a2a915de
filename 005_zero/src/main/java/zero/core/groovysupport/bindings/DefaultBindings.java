/*
 * Registers an out variable resolved when read through a binding: the /request/writer object from
 * GlobalContext if it is set, otherwise a new PrintWriter over standard output.
 */
package zero.core.groovysupport.bindings;

import java.io.PrintWriter;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.PropertyClosure;

public class DefaultBindings implements BindingHandler {

	@SuppressWarnings("unchecked")
	@Override
	public void addVariables(Map<String, Object> variables) {
		variables.put("out", new PropertyClosure(this) { 
			@Override
			protected Object doCall() {
				Object writer = GlobalContext.zget("/request/writer");
				if(writer != null) {
					return writer;
				}
				else {
					return new PrintWriter(System.out);
				}
			}
		});
	}

}
