/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.reflection;

import com.caucho.quercus.env.Env;
import com.caucho.quercus.env.QuercusClass;
import com.caucho.quercus.function.AbstractFunction;
import com.caucho.quercus.program.Arg;

import java.util.ArrayList;
import java.util.List;

/** A PHP class of the running script. */
public class XAPIClass {
	private final QuercusClass cls;
	private final Env env;

	public XAPIClass(QuercusClass cls, Env env) {
		this.cls = cls;
		this.env = env;
	}

	public QuercusClass getQuercusClass() { return cls; }

	public XAPIMethod[] getMethods() {
		List<XAPIMethod> methods = new ArrayList<XAPIMethod>();
		for (AbstractFunction f : cls.getMethodMap().values()) {
			methods.add(method(f));
		}
		return methods.toArray(new XAPIMethod[0]);
	}

	public XAPIMethod[] getConstructors() {
		AbstractFunction c = cls.getConstructor();
		return c == null ? new XAPIMethod[0] : new XAPIMethod[] { method(c) };
	}

	private XAPIMethod method(AbstractFunction f) {
		Arg[] args = f.getArgs(env);
		List<XAPIArgument> required = new ArrayList<XAPIArgument>();
		for (Arg a : args == null ? new Arg[0] : args) {
			if (a.getDefault() == null) required.add(new XAPIArgument(a.getName().toString()));
		}
		return new XAPIMethod(f.getName(), required.toArray(new XAPIArgument[0]));
	}
}
