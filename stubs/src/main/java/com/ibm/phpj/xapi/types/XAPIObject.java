/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi.types;

import com.caucho.quercus.env.Env;
import com.caucho.quercus.env.QuercusClass;
import com.caucho.quercus.env.Value;
import com.ibm.phpj.reflection.XAPIObjectCallbackType;
import com.ibm.phpj.reflection.XAPIObjectCallbacks;

/** A PHP object; one of a class made by the runtime is created without its constructor. */
public class XAPIObject {
	private Value value;
	private XAPIObjectCallbacks callbacks;
	private Object nativeObject;

	public XAPIObject(Value value) { this.value = value; }

	public XAPIObject(QuercusClass cls, Env env) { this.value = cls.createObject(env, false); }

	public Value toValue() {
		if (callbacks != null) {
			Env env = Env.getInstance();
			return env.wrapJava(new DynamicObject(this, callbacks));
		}
		return value;
	}

	public void setObjectCallbacks(XAPIObjectCallbacks callbacks, XAPIObjectCallbackType[] types) { this.callbacks = callbacks; }

	public void setNativeObject(Object nativeObject) { this.nativeObject = nativeObject; }

	public Object getNativeObject() { return nativeObject; }
}
