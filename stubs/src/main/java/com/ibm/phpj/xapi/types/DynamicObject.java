/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi.types;

import com.caucho.quercus.env.Env;
import com.caucho.quercus.env.Value;
import com.ibm.phpj.reflection.XAPIObjectCallbacks;
import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.xapi.RuntimeContext;

/** The PHP face of an object whose fields and methods are answered by host callbacks. */
public class DynamicObject {
	private final XAPIObject object;
	private final XAPIObjectCallbacks callbacks;

	DynamicObject(XAPIObject object, XAPIObjectCallbacks callbacks) {
		this.object = object;
		this.callbacks = callbacks;
	}

	public Value __getField(String name) {
		return Values.toValue(callbacks.onGetField(object, name));
	}

	public Value __call(Env env, String name, Value args) {
		Value[] values = args.isArray() ? args.toArrayValue(env).getValueArray(env) : new Value[0];
		RuntimeContext ctx = new RuntimeContext(RuntimeManager.current().getRuntimeServices(), values);
		callbacks.onInvokeUndefinedMethod(object, name, ctx);
		return Values.toValue(ctx.getReturnValue());
	}

	public String toString() {
		RuntimeContext ctx = new RuntimeContext(RuntimeManager.current().getRuntimeServices(), new Value[0]);
		callbacks.onInvokeUndefinedMethod(object, "toString", ctx);
		return String.valueOf(ctx.getReturnValue());
	}
}
