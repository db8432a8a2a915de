/*
 * A binding value that GroovySupportBinding.getVariable calls, returning the doCall result
 * instead.
 */
package zero.core.groovysupport;

import groovy.lang.Closure;

public abstract class PropertyClosure extends Closure {
	public PropertyClosure(Object owner) {
		super(owner);
	}
	protected abstract Object doCall();
}
