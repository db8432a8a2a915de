/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

import com.caucho.quercus.env.Env;
import com.caucho.quercus.env.Value;
import com.caucho.quercus.function.AbstractFunction;
import com.ibm.phpj.reflection.XAPIPassSemantics;
import com.ibm.phpj.xapi.types.Values;

/** Calls PHP functions from Java. */
public class InvocationService {
	private final RuntimeServices services;

	InvocationService(RuntimeServices services) { this.services = services; }

	public RuntimeContext createRuntimeContext(Object[] arguments, XAPIPassSemantics[] semantics) {
		Object[] a = arguments == null ? new Object[0] : arguments;
		Value[] args = new Value[a.length];
		for (int i = 0; i < a.length; i++) args[i] = Values.toValue(a[i]);
		return new RuntimeContext(services, args);
	}

	public void invokeFunction(String name, RuntimeContext context) {
		Env env = services.getEnv();
		AbstractFunction f = env.findFunction(env.createString(name));
		if (f == null) throw new XAPIException(XAPIExceptionCode.InvalidArgument);
		context.setReturnValue(Values.toXAPI(f.call(env, context.getArguments())));
	}

	/** Calls a PHP callable (function name, array(object, method), closure). */
	public Object invokeCallable(Object callable, RuntimeContext context) {
		Env env = services.getEnv();
		Value result = Values.toValue(callable).call(env, context.getArguments());
		context.setReturnValue(Values.toXAPI(result));
		return context.getReturnValue();
	}

	public boolean isCallable(Object callable) {
		Env env = services.getEnv();
		return Values.toValue(callable).isCallable(env, false, null);
	}
}
