/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

import com.caucho.quercus.env.JavaValue;
import com.caucho.quercus.env.NullValue;
import com.caucho.quercus.env.Value;
import com.ibm.phpj.resources.Resource;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.Values;
import com.ibm.phpj.xapi.types.XAPIResource;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValueType;

/** The arguments and return value of one PHP function call. */
public class RuntimeContext {
	private final RuntimeServices services;
	private final Value[] args;
	private Object returnValue;

	public RuntimeContext(RuntimeServices services, Value[] args) {
		this.services = services;
		this.args = args == null ? new Value[0] : args;
	}

	Value[] getArguments() { return args; }

	private Value arg(int i) {
		return i < args.length ? args[i].toValue() : NullValue.NULL;
	}

	public int countArguments() { return args.length; }

	public XAPIValueType getArgumentType(int i) { return Values.typeOf(arg(i)); }

	public Object getArgument(int i) { return Values.toXAPI(arg(i)); }

	public XAPIString getStringArgument(int i) { return new XAPIString(arg(i).toStringValue()); }

	public boolean getBooleanArgument(int i) { return arg(i).toBoolean(); }

	public double getDoubleArgument(int i) { return arg(i).toDouble(); }

	public int getIntegerArgument(int i) { return (int) arg(i).toLong(); }

	public XAPIArray getArrayArgument(int i) {
		Value v = arg(i);
		return v.isArray() ? new XAPIArray(v.toArray()) : null;
	}

	public XAPIResource getResourceArgument(int i) {
		Value v = arg(i);
		return v instanceof JavaValue && v.toJavaObject() instanceof Resource ? new XAPIResource((Resource) v.toJavaObject()) : new XAPIResource(null);
	}

	public XAPIArray createArray() { return new XAPIArray(); }

	public void setReturnValue(Object value) { this.returnValue = value; }

	public Object getReturnValue() { return returnValue; }

	public RuntimeServices getRuntimeServices() { return services; }
}
