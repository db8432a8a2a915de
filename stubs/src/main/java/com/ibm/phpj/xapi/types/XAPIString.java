/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi.types;

import com.caucho.quercus.env.StringValue;

/** A PHP string: bytes. */
public class XAPIString {
	private final StringValue value;

	public XAPIString(StringValue value) { this.value = value; }

	public XAPIString(String value) { this(Values.string(value)); }

	public String getString() { return Values.string(value); }

	public byte[] getBinaryString() { return value.toBytes(); }

	public StringValue toValue() { return value; }

	public String toString() { return getString(); }
}
