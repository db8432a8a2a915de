/*
 * Binds render, a MethodClosure that calls ViewEngine.render with no arguments, so scripts can
 * call it as render().
 */
package zero.core.groovysupport.bindings;

import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.views.ViewEngine;

public class ViewEngineBindings implements BindingHandler {

	@Override
	public void addVariables(Map<String, Object> variables) {
		variables.put("render", new MethodClosure(this, "render"));
	}

	public void render() {
		ViewEngine.render();	}
}
