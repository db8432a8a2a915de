/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

import com.caucho.quercus.env.Env;
import com.caucho.quercus.env.QuercusClass;
import com.caucho.quercus.env.Value;
import com.ibm.phpj.reflection.ClassInformation;
import com.ibm.phpj.reflection.XAPIClass;
import com.ibm.phpj.reflection.XAPIMethod;
import com.ibm.phpj.reflection.XAPIObjectCallbackType;
import com.ibm.phpj.xapi.types.Values;
import com.ibm.phpj.xapi.types.XAPIObject;

import java.util.ArrayList;
import java.util.List;

/** Classes of the running script, and the classes the host declares in every script run. */
public class ObjectClassService {
	private final RuntimeServices services;
	private final List<ClassInformation> registered = new ArrayList<ClassInformation>();

	ObjectClassService(RuntimeServices services) { this.services = services; }

	List<ClassInformation> getRegisteredClasses() { return registered; }

	public ClassInformation createClass() { return new ClassInformation(); }

	public void registerClass(ClassInformation info, Object parent, Object interfaces, XAPIObjectCallbackType[] callbackTypes) {
		registered.add(info);
	}

	private QuercusClass find(String name) {
		Env env = services.getEnv();
		if (env == null) return null;
		try {
			return env.findClass(name);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public boolean isClassDefined(String name) {
		if (services.getEnv() == null) {
			for (ClassInformation c : registered) if (c.getName().equalsIgnoreCase(name)) return true;
			return false;
		}
		return find(name) != null;
	}

	public XAPIClass getXAPIClass(String name) {
		QuercusClass c = find(name);
		return c == null ? null : new XAPIClass(c, services.getEnv());
	}

	public XAPIObject createObject(XAPIClass cls) {
		return new XAPIObject(cls.getQuercusClass(), services.getEnv());
	}

	public RuntimeContext createRuntimeContext(Object[] arguments, Object semantics) {
		return services.getInvocationService().createRuntimeContext(arguments, null);
	}

	public void invokeMethod(XAPIMethod method, XAPIObject object, RuntimeContext context) {
		Env env = services.getEnv();
		Value result = object.toValue().callMethod(env, env.createString(method.getName()), context.getArguments());
		context.setReturnValue(Values.toXAPI(result));
	}
}
