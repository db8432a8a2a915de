package zero.core.groovysupport.bindings;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.MissingPropertyException;

import java.util.HashMap;
import java.util.Map;

import zero.core.groovysupport.PropertyClosure;

/**
 * Wraps the given map without copying it. Writes land in that map, which BindingFactory may share
 * between bindings.
 */
public class GroovySupportBinding extends Binding {
	Map<String, Object> _variables;
	boolean _isCacheable = false;
	
	public GroovySupportBinding(boolean cache) {
		this(new HashMap<String, Object>(), cache);
	}
	
	public GroovySupportBinding(Map<String, Object> variables, boolean cache) {
		_variables = variables;
		_isCacheable = cache;
	}
	
	public boolean isCacheable() { return _isCacheable; }
	
	@Override
	public Object getVariable(String name) {
		/*
		 * Lookup paths:
		 * 
		 * 1. Look for variable already bound.
		 * 
		 * 2. If not found, lookup the variable through the bindings registered for the ".groovy" extension.
		 * 
		 * 3. If still not found, throw exception.
		 * 
		 * A PropertyClosure value is called and its result returned; if the binding is cacheable,
		 * the result replaces the closure.
		 */
		
		Object result = _variables.get(name);
		// containsKey tells a variable bound to null apart from an absent one. Only absent names
		// fall back to the ".groovy" handlers, which are instantiated on every such fallback.
		if(result == null && !_variables.containsKey(name)) {
			result = BindingFactory.getVariables(".groovy").get(name);
		}
		if(result == null && !_variables.containsKey(name)) {
			throw new MissingPropertyException("Binding does not contain property '" + name + "'.", name, GroovySupportBinding.class);
		}
		if(result instanceof PropertyClosure) {
			Closure closure = (PropertyClosure)result;
			// Without caching, the closure runs on every read.
			Object closureResult = closure.call();
			// From here on the name maps to this result, so later reads return the same object.
			if(_isCacheable) {
				_variables.put(name, closureResult);
			}
			return closureResult;
		}
		else {
			return result;
		}
	}
	
	public void setVariable(String name, Object value) {
		_variables.put(name, value);
	}
	
	public Map<String, Object> getVariables() {
		// important: we should not return a HashMap<String, PropertyClosure>
		// instead, we should evaluate the PropertyClosure and use the results for the Map
		if(_isCacheable) {
			// since we cacheable, we can just go with our simple in-place modification strategy.
			for(String key : _variables.keySet()) {
				// Putting to an existing key of a HashMap changes no structure, so iterating
				// keySet here does not throw.
				getVariable(key); // do a get that should trigger a cache
			}
			return _variables;	
		}
		else {
			/*
			 * if we aren't cacheable, we have to call the closures each time
			 * and we can't modify our *real* variables.  Create a new map.
			 */
			Map<String, Object> map = new HashMap<String, Object>(_variables.size());
			for(String key : _variables.keySet()) {
				map.put(key, getVariable(key));
			}
			return map;
		}
	}
}
