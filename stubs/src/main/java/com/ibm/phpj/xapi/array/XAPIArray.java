/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi.array;

import com.caucho.quercus.env.ArrayValue;
import com.caucho.quercus.env.ArrayValueImpl;
import com.caucho.quercus.env.Value;
import com.ibm.phpj.xapi.types.Values;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A PHP array: an ordered map whose keys are Integer or String on the Java side. */
public class XAPIArray implements Iterable<Object> {
	private final ArrayValue array;

	public XAPIArray() { this(new ArrayValueImpl()); }

	public XAPIArray(ArrayValue array) { this.array = array; }

	public ArrayValue getArrayValue() { return array; }

	private List<Object> keys() {
		List<Object> keys = new ArrayList<Object>();
		for (Value k : array.keySet()) keys.add(Values.javaKey(k));
		return keys;
	}

	public Iterator<Object> iterator() { return keys().iterator(); }

	public int count(boolean recursive) {
		if (!recursive) return array.getSize();
		int n = 0;
		for (Value v : array.values()) n += 1 + (v.toValue().isArray() ? new XAPIArray(v.toValue().toArray()).count(true) : 0);
		return n;
	}

	public Object get(Object key, boolean reference, XAPIValueType asType) {
		Value v = array.get(Values.key(key)).toValue();
		if (!array.keyExists(Values.key(key))) return null;
		if (asType == XAPIValueType.String) return Values.string(v);
		return Values.toXAPI(v);
	}

	/** The entries as Java values (arrays as maps), keys Integer or String. */
	public Map getMap() { return getMap(true); }

	public Map<Object, Object> getMap(boolean copy) {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		for (Map.Entry<Value, Value> e : array.entrySet()) {
			Object v = Values.toXAPI(e.getValue());
			if (v instanceof XAPIArray) v = ((XAPIArray) v).getMap(copy);
			else if (v instanceof XAPIString) v = ((XAPIString) v).getString();
			map.put(Values.javaKey(e.getKey()), v);
		}
		return map;
	}

	/** A List when the keys are 0..n-1, else a LinkedHashMap with String keys. */
	public Object copyOut(boolean deep) {
		boolean list = true;
		int i = 0;
		for (Value k : array.keySet()) {
			if (!k.isLong() || k.toLong() != i++) { list = false; break; }
		}
		List<Object> l = new ArrayList<Object>();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<Value, Value> e : array.entrySet()) {
			Object v = Values.toXAPI(e.getValue());
			if (v instanceof XAPIArray) v = deep ? ((XAPIArray) v).copyOut(true) : v;
			else if (v instanceof XAPIString) v = ((XAPIString) v).getString();
			if (list) l.add(v); else m.put(Values.string(e.getKey()), v);
		}
		return list ? l : m;
	}

	public void put(Object key, Object value) {
		array.put(Values.key(key), Values.toValue(value));
	}

	public void putAtTail(Object value) {
		array.append(Values.toValue(value));
	}

	public Object removeHead(XAPIValueType asType) {
		if (array.getSize() == 0) return null;
		Value key = array.keySet().iterator().next();
		Value v = array.remove(key).toValue();
		return asType == XAPIValueType.String ? new XAPIString(v.toStringValue()) : Values.toXAPI(v);
	}

	public XAPIArrayPosition getPosition() { return new XAPIArrayPosition(keys()); }
}
