/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi.types;

import com.caucho.quercus.env.ArrayValue;
import com.caucho.quercus.env.ArrayValueImpl;
import com.caucho.quercus.env.BooleanValue;
import com.caucho.quercus.env.DoubleValue;
import com.caucho.quercus.env.Env;
import com.caucho.quercus.env.JavaValue;
import com.caucho.quercus.env.LongValue;
import com.caucho.quercus.env.NullValue;
import com.caucho.quercus.env.StringBuilderValue;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.env.Value;
import com.ibm.phpj.resources.Resource;
import com.ibm.phpj.xapi.array.XAPIArray;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/** Java values to PHP values and back. PHP strings are bytes, read and written as UTF-8. */
public class Values {
	public static StringValue string(String s) {
		return new StringBuilderValue(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String string(Value v) {
		return new String(v.toStringValue().toBytes(), StandardCharsets.UTF_8);
	}

	public static Value key(Object key) {
		if (key instanceof Number) return LongValue.create(((Number) key).longValue());
		if (key instanceof XAPIString) return ((XAPIString) key).toValue().toKey();
		if (key instanceof byte[]) return new StringBuilderValue((byte[]) key).toKey();
		return string(String.valueOf(key)).toKey();
	}

	public static Object javaKey(Value key) {
		if (key.isLong()) {
			long l = key.toLong();
			return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
		}
		return string(key);
	}

	public static Value toValue(Object o) {
		if (o == null) return NullValue.NULL;
		if (o instanceof Value) return (Value) o;
		if (o instanceof String) return string((String) o);
		if (o instanceof Boolean) return BooleanValue.create((Boolean) o);
		if (o instanceof Double || o instanceof Float) return DoubleValue.create(((Number) o).doubleValue());
		if (o instanceof Number && !(o instanceof java.math.BigDecimal) && !(o instanceof java.math.BigInteger)) return LongValue.create(((Number) o).longValue());
		if (o instanceof byte[]) return new StringBuilderValue((byte[]) o);
		if (o instanceof XAPIString) return ((XAPIString) o).toValue();
		if (o instanceof XAPIArray) return ((XAPIArray) o).getArrayValue();
		if (o instanceof XAPIObject) return ((XAPIObject) o).toValue();
		if (o instanceof XAPIValue) return toValue(((XAPIValue) o).getValue());
		if (o instanceof Map) {
			ArrayValue a = new ArrayValueImpl();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) a.put(key(e.getKey()), toValue(e.getValue()));
			return a;
		}
		if (o instanceof Collection || o instanceof Object[]) {
			ArrayValue a = new ArrayValueImpl();
			for (Object e : o instanceof Collection ? ((Collection<?>) o).toArray() : (Object[]) o) a.append(toValue(e));
			return a;
		}
		if (o instanceof int[]) {
			ArrayValue a = new ArrayValueImpl();
			for (int i : (int[]) o) a.append(LongValue.create(i));
			return a;
		}
		if (o instanceof java.math.BigDecimal || o instanceof java.math.BigInteger || o instanceof java.util.Date || o instanceof Character) return string(o.toString());
		Env env = Env.getInstance();
		return env == null ? string(o.toString()) : env.wrapJava(o);
	}

	/** A PHP value as the XAPI types hand it to Java code: arrays, strings, scalars, resources. */
	public static Object toXAPI(Value v) {
		v = v.toValue();
		if (v.isNull()) return null;
		if (v.isArray()) return new XAPIArray(v.toArray());
		if (v.isBoolean()) return v.toBoolean();
		if (v.isLong()) {
			long l = v.toLong();
			return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
		}
		if (v.isDouble()) return v.toDouble();
		if (v.isString() || v.isBinary() || v instanceof StringValue) return new XAPIString(v.toStringValue());
		if (v instanceof JavaValue) return v.toJavaObject();
		if (v.isObject()) return new XAPIObject(v);
		return v.toJavaObject();
	}

	/** A PHP value as plain Java: Map or List for arrays, String for strings. */
	public static Object toJava(Value v) {
		Object o = toXAPI(v);
		if (o instanceof XAPIArray) return ((XAPIArray) o).copyOut(true);
		if (o instanceof XAPIString) return ((XAPIString) o).getString();
		return o;
	}

	public static XAPIValueType typeOf(Value v) {
		v = v.toValue();
		if (v.isNull()) return XAPIValueType.Null;
		if (v.isBoolean()) return XAPIValueType.Boolean;
		if (v.isLong()) return XAPIValueType.Integer;
		if (v.isDouble()) return XAPIValueType.Double;
		if (v.isArray()) return XAPIValueType.Array;
		if (v.isString() || v.isBinary() || v instanceof StringValue) return XAPIValueType.String;
		if (v instanceof JavaValue && v.toJavaObject() instanceof Resource) return XAPIValueType.Resource;
		if (v.isResource()) return XAPIValueType.Resource;
		if (v.isObject()) return XAPIValueType.Object;
		return XAPIValueType.Mixed;
	}
}
